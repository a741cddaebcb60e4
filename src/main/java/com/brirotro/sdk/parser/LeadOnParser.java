package com.brirotro.sdk.parser;

/** Bit 0 of the flag byte: the electrodes touch the skin. */
public class LeadOnParser implements FieldParser<Boolean> {
    @Override
    public Boolean parse(byte[] data) {
        return (data[0] & 0x1) == 0x1;
    }
}
