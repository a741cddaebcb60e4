package com.brirotro.sdk.parser;

import com.brirotro.sdk.model.Motion;

/** Accelerometer samples, three signed bytes (x, y, z) each; a trailing partial sample is dropped. */
public class AccParser implements FieldParser<Motion[]> {
    @Override
    public Motion[] parse(byte[] data) {
        Motion[] motions = new Motion[data.length / 3];
        for (int i = 0; i < motions.length; i++) {
            motions[i] = new Motion(data[i * 3], data[i * 3 + 1], data[i * 3 + 2]);
        }
        return motions;
    }
}
