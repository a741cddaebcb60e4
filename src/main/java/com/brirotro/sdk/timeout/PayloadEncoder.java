package com.brirotro.sdk.timeout;

import java.nio.charset.StandardCharsets;

/**
 * A payload for the native protocol library: the text as UTF-8 bytes (ByteDecoder's reverse).
 */
public final class PayloadEncoder {

    private PayloadEncoder() {
    }

    public static byte[] encode(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
