package com.brirotro.sdk.utils;

/**
 * Helpers of the patch's frame parsers.
 */
public class BleParserUtils {

    /** An unsigned byte (0..255) of a motion axis as the signed value it encodes (-128..127). */
    public static int checkOneByteValue(int value) {
        return value > 127 ? value - 256 : value;
    }
}
