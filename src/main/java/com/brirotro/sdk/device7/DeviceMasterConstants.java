/*
 * Holds one shared name constant for device masters and nothing else.
 */
package com.brirotro.sdk.device7;

public class DeviceMasterConstants {
    public static final String DEVICE_MASTER_NAME = "DeviceMaster";
}
