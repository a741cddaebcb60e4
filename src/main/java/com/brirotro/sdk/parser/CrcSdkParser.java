package com.brirotro.sdk.parser;

import com.brirotro.sdk.protocol3.Checksum;

/** The CRC-16 this SDK computes over the packet's payload bytes. */
public class CrcSdkParser implements FieldParser<Integer> {
    @Override
    public Integer parse(byte[] data) {
        return Checksum.crc16(data, data.length, 0);
    }
}
