/*
 * Contract for block codecs that read a slice of one array and write into another at an offset.
 */
package com.brirotro.sdk.base64;

public interface Codec {

    int getDecodedBlockSize();

    int encode(byte[] data, int off, int length, byte[] out, int outOff);

    int getEncodedBlockSize();

    int decode(byte[] data, int off, int length, byte[] out, int outOff);
}
