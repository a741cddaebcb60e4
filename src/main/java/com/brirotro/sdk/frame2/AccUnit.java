package com.brirotro.sdk.frame2;

import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.parser.AccParser;
import com.brirotro.sdk.utils.TimeUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An accelerometer unit (types 0x0A, 0x19, 0x32, 0x7D and 0x47): byte 0 the type, bytes 1-4 the
 * time in seconds, byte 5 the unit's sequence in its second, then motions of three signed bytes.
 */
public class AccUnit implements Serializable {

    public final byte type;
    public long timestamp = -1;
    public int sequence;
    public Motion[] motions = new Motion[0];

    public AccUnit(byte type) {
        this.type = type;
    }

    public void parse(int length, byte[] bytes) {
        int end = Math.min(length, bytes.length);
        timestamp = TimeUtils.bytes2Time(bytes[1], bytes[2], bytes[3], bytes[4]);
        sequence = bytes[5] & 0xFF;
        motions = new AccParser().parse(Arrays.copyOfRange(bytes, 6, Math.max(6, end)));
    }
}
