/*
 * Holds firmware version strings as constants shared through an interface.
 */
package com.brirotro.sdk.vv330;

public interface FirmwareVersions {

	String VERSION_2_0_1 = "2.0.1.0010";
	String VERSION_2_1_0 = "2.1.0.0007";
	String VERSION_2_2_0 = "2.2.0.0039";
}
