package com.brirotro.sdk.parser;

import com.brirotro.sdk.utils.TimeUtils;

/** Four bytes, big-endian unsigned: the time in seconds. */
public class TimestampParser implements FieldParser<Long> {
    @Override
    public Long parse(byte[] data) {
        return TimeUtils.bytes2Time(data[0], data[1], data[2], data[3]);
    }
}
