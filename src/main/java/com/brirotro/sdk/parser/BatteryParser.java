package com.brirotro.sdk.parser;

/** Battery level in percent, the first byte unsigned. */
public class BatteryParser implements FieldParser<Integer> {
    @Override
    public Integer parse(byte[] data) {
        return data[0] & 0xff;
    }
}
