package com.quasanix.decoder.types.parameter;

/**
 * Wake up alert parameter.
 */
public class WakeUpAlert extends Parameter {

	public static final int ID = 0x46;

}
