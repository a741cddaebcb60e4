package com.brirotro.sdk.codec;

/**
 * Bit helpers of the frame decoders.
 */
public class BitUtils {

    /** Two bytes, high byte first, as an unsigned 16-bit value. */
    public static int bytesToInt(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }
}
