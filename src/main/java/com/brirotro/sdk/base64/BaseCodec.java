/*
 * Converts between bytes and Base64 using two tables. encodeTable maps each 6-bit value to an
 * ASCII symbol, and decodeTable, rebuilt from it by initTables, maps ASCII codes back, with -1
 * marking bytes outside the alphabet. encode packs each 3-byte group into four symbols and pads a
 * short last group. decode gathers 6 bits per symbol, emits 3 bytes per four symbols, then flushes
 * a partial group.
 */
package com.brirotro.sdk.base64;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Table-driven Base64 codec with the standard alphabet and '=' padding. Subclasses may replace
 * entries of encodeTable and pad, then call initTables() to rebuild the decode table.
 */
public class BaseCodec implements StreamCodec {

    protected final byte[] encodeTable = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes(StandardCharsets.US_ASCII);

    protected byte pad = (byte) '=';

    protected final byte[] decodeTable = new byte[128];

    public BaseCodec() {
        initTables();
    }

    protected void initTables() {
        // Every code starts as invalid, so only bytes listed in encodeTable decode.
        Arrays.fill(decodeTable, (byte) -1);
        for (int i = 0; i < encodeTable.length; i++) {
            decodeTable[encodeTable[i]] = (byte) i;
        }
    }

    @Override
    public int encode(byte[] data, int off, int length, OutputStream out) throws IOException {
        int written = 0;
        int end = off + length;
        for (int i = off; i < end; i += 3) {
            int remaining = end - i;
            int b0 = data[i] & 0xff;
            // Missing trailing bytes count as zero. For example, the single byte 0x4D gives
            // symbols 'T' (19) and 'Q' (16), then two pads, producing "TQ==".
            int b1 = remaining > 1 ? data[i + 1] & 0xff : 0;
            int b2 = remaining > 2 ? data[i + 2] & 0xff : 0;
            out.write(encodeTable[b0 >>> 2]);
            // b0 << 4 leaves bits above the sixth, so the 0x3f mask keeps only the low six.
            out.write(encodeTable[(b0 << 4 | b1 >>> 4) & 0x3f]);
            out.write(remaining > 1 ? encodeTable[(b1 << 2 | b2 >>> 6) & 0x3f] : pad);
            out.write(remaining > 2 ? encodeTable[b2 & 0x3f] : pad);
            written += 4;
        }
        return written;
    }

    /**
     * Whitespace is skipped and the first pad byte ends the data; any other byte outside the
     * alphabet throws.
     */
    @Override
    public int decode(byte[] data, int off, int length, OutputStream out) throws IOException {
        int written = 0;
        int bits = 0;
        int count = 0;
        for (int i = off; i < off + length; i++) {
            byte c = data[i];
            if (c == pad) {
                break;
            }
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                continue;
            }
            // Negative (non-ASCII) bytes are rejected before indexing, because decodeTable has
            // only 128 entries.
            int value = c < 0 ? -1 : decodeTable[c];
            if (value < 0) {
                throw new IOException("invalid characters encountered in base64 data");
            }
            bits = bits << 6 | value;
            if (++count == 4) {
                out.write(bits >> 16);
                out.write(bits >> 8);
                out.write(bits);
                written += 3;
                bits = 0;
                count = 0;
            }
        }
        // One leftover symbol carries just 6 bits, which is less than a byte, so the input length
        // is invalid.
        if (count == 1) {
            throw new IOException("invalid base64 data length");
        }
        if (count == 2) {
            // Two symbols hold 12 bits, of which the top 8 form one byte. OutputStream.write keeps
            // only the low 8 bits of its int, so the higher bits fall away.
            out.write(bits >> 4);
            written += 1;
        } else if (count == 3) {
            // Three symbols hold 18 bits. The top 16 become two bytes and the low 2 are discarded.
            out.write(bits >> 10);
            out.write(bits >> 2);
            written += 2;
        }
        return written;
    }

    @Override
    public int decode(String data, OutputStream out) throws IOException {
        byte[] bytes = data.getBytes(StandardCharsets.US_ASCII);
        return decode(bytes, 0, bytes.length, out);
    }
}
