package com.brirotro.sdk.common.utils;

import com.brirotro.sdk.codec.ByteConversions;

/**
 * Byte helpers of the command and BLE code; the hex forms are those of codec.ByteConversions.
 */
public class ByteUtils {

    public static final byte[] EMPTY_BYTES = new byte[0];

    public static int toUnsignedInt(byte b) {
        return ByteConversions.toUnsigned(b);
    }

    /** Big-endian: {0x01, 0x02} gives 0x0102. */
    public static int twoByteToUnsignedInt(byte high, byte low) {
        return (toUnsignedInt(high) << 8) | toUnsignedInt(low);
    }

    /** The bytes read as one big-endian unsigned number. */
    public static int byte2UnsignedInt(byte... bytes) {
        int value = 0;
        for (byte b : bytes) {
            value = (value << 8) | toUnsignedInt(b);
        }
        return value;
    }

    /** Big-endian, most significant byte first. */
    public static byte[] intToFourByte(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static byte[] int2Byte(int value) {
        return intToFourByte(value);
    }

    public static int byte2SignedInt(byte b) {
        return b;
    }

    /** Big-endian signed 16-bit: {0xFF, 0xFE} gives -2. */
    public static int byte2SignedInt(byte high, byte low) {
        return (short) twoByteToUnsignedInt(high, low);
    }

    /** Each value's low byte, as the command frames are built in int arrays. */
    public static byte[] intArray2ByteArray(int[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    public static byte[] stringToBytes(String hex) {
        return ByteConversions.hexToBytes(hex);
    }

    /** Uppercase hex, one space between bytes: {0x0A, 0xFF} gives "0A FF". */
    public static String byteToString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(String.format("%02X", b & 0xff));
        }
        return text.toString();
    }

    /** Uppercase hex without separators: {0x0A, 0xFF} gives "0AFF". */
    public static String getRawData(byte[] bytes) {
        return ByteConversions.bytesToHex(bytes);
    }
}
