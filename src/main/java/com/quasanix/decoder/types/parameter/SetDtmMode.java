/*
 * Carries only ID 31; the inherited toPayload throws UnsupportedOperationException.
 */
package com.quasanix.decoder.types.parameter;

public class SetDtmMode extends Parameter {
    public static final int ID=31;
}
