/*
 * Converts bytes to two hex characters per byte and back, working directly on caller-supplied
 * arrays with no bounds or character checks.
 */
package com.brirotro.sdk.base64;

public class HexCodec implements Codec {

    public HexCodec() {
    }

    @Override
    public int getEncodedBlockSize() {
        return 2;
    }

    @Override
    public int getDecodedBlockSize() {
        return 1;
    }

    // Lowercase hex only: characters below 'a' are treated as digits
    @Override
    public int decode(byte[] data, int off, int length, byte[] out, int outOff) {
        // An odd trailing character is ignored: a length of 5 decodes two bytes, and out needs len
        // free slots from outOff.
        int len = length / 2;

        for (int i = 0; i < len; ++i) {
            int left = data[off + i * 2];
            int right = data[off + i * 2 + 1];
            if (left < 97) {
                // The high nibble is stored first and the low nibble is then added, so a pair
                // giving nibbles 3 and 12 yields 0x3C.
                out[outOff] = (byte) (left - 48 << 4);
            } else {
                out[outOff] = (byte) (left - 97 + 10 << 4);
            }

            if (right < 97) {
                out[outOff] += (byte) (right - 48);
            } else {
                out[outOff] += (byte) (right - 97 + 10);
            }

            ++outOff;
        }

        return len;
    }

    @Override
    public int encode(byte[] data, int off, int length, byte[] out, int outOff) {
        for (int i = 0; i < length; ++i) {
            // Masking with 15 after the shift cancels sign extension: byte 0xF0 is -16, shifts to
            // -1 and masks to 15, a valid table index.
            out[outOff + i * 2] = HEX_DIGITS[data[off + i] >> 4 & 15];
            out[outOff + i * 2 + 1] = HEX_DIGITS[data[off + i] & 15];
        }

        return length * 2;
    }

    public static final byte[] HEX_DIGITS = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
}
