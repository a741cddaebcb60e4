package com.brirotro.sdk.timeout;

import java.nio.charset.StandardCharsets;

/**
 * Byte helpers of the watch SDK: a payload as UTF-8 text (the JSON the watch sends), and a copy of
 * part of an array.
 */
public final class ByteDecoder {

    private ByteDecoder() {
    }

    public static String decode(byte[] data) {
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /** Copies length bytes of src, from srcOffset on, to the start of dst. */
    public static void decodeBytes(byte[] src, byte[] dst, int srcOffset, int length) {
        System.arraycopy(src, srcOffset, dst, 0, length);
    }
}
