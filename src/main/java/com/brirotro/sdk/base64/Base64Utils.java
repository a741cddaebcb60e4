/*
 * Static helpers that route every call through one shared URL-safe codec instance. The methods
 * ending in To stream into a caller's OutputStream and let IOException escape. The methods that
 * return arrays buffer into a ByteArrayOutputStream and rethrow any failure as DecodeException or
 * EncodeException, with the cause attached.
 */
package com.brirotro.sdk.base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64Utils {

    public static final StreamCodec URL_SAFE = new UrlSafeBase64Codec();

    public static int decodeStringTo(String src, OutputStream dst) throws IOException {
        return URL_SAFE.decode(src, dst);
    }

    public static int decodeBytesTo(byte[] src, OutputStream dst) throws IOException {
        return URL_SAFE.decode(src, 0, src.length, dst);
    }


    public static byte[] decodeString(String src) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        try {
            URL_SAFE.decode(src, bOut);
        } catch (Exception e) {
            throw new DecodeException("exception decoding URL safe base64 string: " + e.getMessage(), e);
        }

        return bOut.toByteArray();
    }

    /**
     * src.length is read before the try block, so a null src surfaces as NullPointerException
     * rather than DecodeException; decodeString touches src only inside its try.
     */
    public static byte[] decodeBytes(byte[] src) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        try {
            URL_SAFE.decode(src, 0, src.length, bOut);
        } catch (Exception e) {
            throw new DecodeException("exception decoding URL safe base64 string: " + e.getMessage(), e);
        }

        return bOut.toByteArray();
    }

    public static int encodeBytesTo(byte[] data, OutputStream dst) throws IOException {
        return URL_SAFE.encode(data, 0, data.length, dst);
    }

    /**
     * As in decodeBytes, data.length is evaluated outside the try, so a null array is not wrapped
     * in EncodeException.
     */
    public static byte[] encodeBytes(byte[] data) {
        ByteArrayOutputStream bOut = new ByteArrayOutputStream();

        try {
            URL_SAFE.encode(data, 0, data.length, bOut);
        } catch (Exception e) {
            throw new EncodeException("exception encoding URL safe base64 data: " + e.getMessage(), e);
        }

        return bOut.toByteArray();
    }
}
