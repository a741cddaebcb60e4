/*
 * Declares only the parameter identifier 74, with no fields or payload methods of its own.
 */
package com.quasanix.decoder.types.parameter;

public class EnableVibration extends Parameter {

    public static final int ID = 74;
}
