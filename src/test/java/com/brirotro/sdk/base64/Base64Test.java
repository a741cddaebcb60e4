/*
 * Tests two Base64 codecs on the same four bytes. Base64Util uses the standard alphabet with '='
 * padding and skips a line break while decoding. Base64Utils uses '-', '_' and '.' padding and
 * throws DecodeException on a character outside that alphabet.
 */
package com.brirotro.sdk.base64;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class Base64Test {

    /**
     * 0xFB 0xFF start with the sextets 111110 and 111111, values 62 and 63, the two characters
     * that differ between the alphabets. Four bytes leave a two-byte tail, hence two padding
     * characters.
     */
    private static final byte[] DATA = {(byte) 0xFB, (byte) 0xFF, 0x41, 0x42};

    @Test
    public void standardBase64RoundTripsWithPlusSlashAndPadding() {
        byte[] encoded = Base64Util.encode(DATA);
        assertEquals("+/9BQg==", new String(encoded, StandardCharsets.US_ASCII));
        // The '\n' inside the input is skipped, not rejected.
        assertArrayEquals(DATA, Base64Util.decode("+/9B\nQg=="));
    }

    @Test
    public void urlSafeBase64UsesDashUnderscoreAndDotPadding() {
        byte[] encoded = Base64Utils.encodeBytes(DATA);
        assertEquals("-_9BQg..", new String(encoded, StandardCharsets.US_ASCII));
        assertArrayEquals(DATA, Base64Utils.decodeString("-_9BQg.."));
    }

    @Test(expected = DecodeException.class)
    public void aCharacterOutsideTheAlphabetFailsTheDecoding() {
        // '+' and '/' belong only to the standard alphabet, so the URL-safe decoder rejects this
        // input.
        Base64Utils.decodeString("+/9BQg..");
    }
}
