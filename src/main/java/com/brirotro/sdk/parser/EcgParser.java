package com.brirotro.sdk.parser;

import com.brirotro.sdk.codec.BitUtils;

/** ECG samples, two bytes each, high byte first, as the frame decoders read them. */
public class EcgParser implements FieldParser<int[]> {
    @Override
    public int[] parse(byte[] data) {
        int[] values = new int[data.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = BitUtils.bytesToInt(data[i * 2], data[i * 2 + 1]);
        }
        return values;
    }
}
