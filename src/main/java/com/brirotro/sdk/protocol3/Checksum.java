/*
 * Computes the two integrity values used to frame packets: a running XOR of unsigned bytes, and a
 * CRC-16 whose seed lets one calculation continue across separate buffers.
 */
package com.brirotro.sdk.protocol3;

import com.brirotro.sdk.util2.ConvertUtils;

public class Checksum {
    /**
     * Only the first length bytes are read, so callers can checksum a prefix such as the five
     * frame header bytes.
     */
    public static int xorChecksum(byte[] data, int length) {
        int sum = 0;

        for(int i = 0; i < length; ++i) {
            sum ^= ConvertUtils.toUnsignedInt(data[i]);
            sum &= '\uffff';
        }

        return sum;
    }

    // CRC-16 (CCITT polynomial); a seed of 0 starts from 0xFFFF
    public static int crc16(byte[] data, int length, int seed) {
        int crc = seed;
        if (seed == 0) {
            crc = '\uffff';
        }

        for(int i = 0; i < length; ++i) {
            int x = (crc << 8 | crc >> 8 & 255) & '\uffff' ^ ConvertUtils.toUnsignedInt(data[i]);
            x = ((x & 255) >> 4 ^ x & '\uffff') & '\uffff';
            x = x ^ x << 12;
            crc = ((x & 255) << 5 ^ x & '\uffff') & '\uffff';
        }

        return crc;
    }
}
