package com.brirotro.sdk.frame2;

import com.brirotro.sdk.utils.TimeUtils;

import java.io.Serializable;

/**
 * The last unit (sequence 6) of a 0x47 second: bytes 1-4 the time in seconds, byte 5 the
 * sequence, then one unsigned offset byte per motion of the second.
 */
public class AccOffsetUnit implements Serializable {

    public long timestamp = -1;
    public int sequence;
    public int[] offsets = new int[0];

    public void parse(int length, byte[] bytes) {
        int end = Math.min(length, bytes.length);
        timestamp = TimeUtils.bytes2Time(bytes[1], bytes[2], bytes[3], bytes[4]);
        sequence = bytes[5] & 0xFF;
        offsets = new int[Math.max(0, end - 6)];
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = bytes[6 + i] & 0xFF;
        }
    }
}
