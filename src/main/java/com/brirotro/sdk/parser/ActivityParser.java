package com.brirotro.sdk.parser;

/** Bit 1 of the flag byte: the wearer moves. */
public class ActivityParser implements FieldParser<Boolean> {
    @Override
    public Boolean parse(byte[] data) {
        return (data[0] & 0x2) == 0x2;
    }
}
