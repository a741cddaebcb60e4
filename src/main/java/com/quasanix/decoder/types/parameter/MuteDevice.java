/*
 * Defines only identifier 67; adds no fields or payload conversions.
 */
package com.quasanix.decoder.types.parameter;

public class MuteDevice extends Parameter {
    public static final int ID = 67;
}
