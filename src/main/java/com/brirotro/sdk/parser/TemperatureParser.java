package com.brirotro.sdk.parser;

import com.brirotro.sdk.common.utils.ByteUtils;

/** Temperature in hundredths of a degree Celsius, two bytes big-endian signed. */
public class TemperatureParser implements FieldParser<Float> {
    @Override
    public Float parse(byte[] data) {
        return ByteUtils.byte2SignedInt(data[0], data[1]) / 100f;
    }
}
