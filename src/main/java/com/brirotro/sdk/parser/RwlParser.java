package com.brirotro.sdk.parser;

/** R-wave locations, coded as the RR intervals (two bytes each, big-endian unsigned). */
public class RwlParser implements FieldParser<int[]> {
    @Override
    public int[] parse(byte[] data) {
        return new RriParser().parse(data);
    }
}
