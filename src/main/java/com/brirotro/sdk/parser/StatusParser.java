package com.brirotro.sdk.parser;

import com.brirotro.sdk.common.utils.ByteUtils;

/** A status word of the config packets, big-endian unsigned. */
public class StatusParser implements FieldParser<Integer> {
    @Override
    public Integer parse(byte[] data) {
        return ByteUtils.byte2UnsignedInt(data);
    }
}
