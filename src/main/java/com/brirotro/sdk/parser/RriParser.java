package com.brirotro.sdk.parser;

/** RR intervals in ms, each two bytes big-endian unsigned: read as the ECG samples are. */
public class RriParser implements FieldParser<int[]> {
    @Override
    public int[] parse(byte[] data) {
        return new EcgParser().parse(data);
    }
}
