package com.brirotro.sdk.parser;

import com.brirotro.sdk.common.utils.ByteUtils;

/** The CRC-16 that the patch sent, big-endian unsigned. */
public class CrcFwParser implements FieldParser<Integer> {
    @Override
    public Integer parse(byte[] data) {
        return ByteUtils.byte2UnsignedInt(data);
    }
}
