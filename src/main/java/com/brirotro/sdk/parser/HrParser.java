/*
 * Decodes a frame's heart-rate bytes into one Integer through the shared byte helper.
 */
package com.brirotro.sdk.parser;

import com.brirotro.sdk.common.utils.ByteUtils;

/** Heart rate, big-endian unsigned. */
public class HrParser implements FieldParser<Integer> {
    @Override
    public Integer parse(byte[] data) {
        return ByteUtils.byte2UnsignedInt(data);
    }
}
