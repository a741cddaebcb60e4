/*
 * Encodes bytes to, and decodes strings from, standard Base64 through one shared BaseCodec,
 * collecting output in a ByteArrayOutputStream. Any failure is rethrown as the unchecked
 * EncodeException or DecodeException.
 */
package com.brirotro.sdk.base64;

import java.io.ByteArrayOutputStream;

/**
 * Standard Base64 (the PEM alphabet with '=' padding), the counterpart of the URL-safe
 * Base64Utils.
 */
public final class Base64Util {

    private static final StreamCodec CODEC = new BaseCodec();

    private Base64Util() {
    }

    public static byte[] encode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            CODEC.encode(data, 0, data.length, out);
        } catch (Exception e) {
            throw new EncodeException("exception encoding base64 data: " + e.getMessage(), e);
        }
        return out.toByteArray();
    }

    public static byte[] decode(String data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Bad symbols, or a length that leaves one stray symbol, make the codec throw, which
            // surfaces here as DecodeException. For example, "QUJD" decodes to the bytes of "ABC".
            CODEC.decode(data, out);
        } catch (Exception e) {
            throw new DecodeException("unable to decode base64 string: " + e.getMessage(), e);
        }
        return out.toByteArray();
    }
}
