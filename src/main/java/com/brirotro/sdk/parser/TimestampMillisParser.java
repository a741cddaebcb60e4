package com.brirotro.sdk.parser;

import com.brirotro.sdk.common.utils.ByteUtils;

/** The millisecond part of the time, big-endian unsigned, reduced to 0..999. */
public class TimestampMillisParser implements FieldParser<Integer> {
    @Override
    public Integer parse(byte[] data) {
        return ByteUtils.byte2UnsignedInt(data) % 1000;
    }
}
