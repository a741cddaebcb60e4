package com.brirotro.sdk.parser;

import com.brirotro.sdk.common.utils.ByteUtils;

/** Fields this SDK does not decode, kept as their hex text. */
public class ExtraFieldParser implements FieldParser<String> {
    @Override
    public String parse(byte[] data) {
        return ByteUtils.getRawData(data);
    }
}
