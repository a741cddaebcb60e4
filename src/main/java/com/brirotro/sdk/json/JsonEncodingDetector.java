package com.brirotro.sdk.json;

import com.brirotro.sdk.jsoncore.ConfigContext;
import com.brirotro.sdk.jsoncore.FactoryConfig;
import com.brirotro.sdk.jsoncore.JsonCodec;
import com.brirotro.sdk.jsoncore.TextEncoding;
import com.brirotro.sdk.jsonformat.ByteAccessor;
import com.brirotro.sdk.jsonformat.MatchLevel;
import com.brirotro.sdk.jsonio.PrefixedInputStream;
import com.brirotro.sdk.jsonio.ReadContext;
import com.brirotro.sdk.jsonio.Utf32Reader;
import com.brirotro.sdk.jsonsym.ByteSymbolTable;
import com.brirotro.sdk.jsonsym.CharSymbolTable;

import java.io.ByteArrayInputStream;
import java.io.CharConversionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * Low-level detection of JSON content encoding (based on heuristics specified in
 * JSON specification).
 * If encoding cannot be reliably auto-detected, UTF-8 is assumed.
 */
public final class JsonEncodingDetector {
    /*
    /**********************************************************************
    /* Constants
    /**********************************************************************
     */

    public static final byte UTF8_BOM_1 = (byte) 0xEF;
    /**
     * With UTF8_BOM_1 this forms the three-byte UTF-8 BOM skipped by detectJsonMatch.
     */
    public static final byte UTF8_BOM_2 = (byte) 0xBB;
    public static final byte UTF8_BOM_3 = (byte) 0xBF;

    /*
    /**********************************************************************
    /* Configuration
    /**********************************************************************
     */

    public final ReadContext codec;

    /**
     * Null when the detector was built over a byte array.
     */
    public final InputStream inputStream;

    public final byte[] inputBuffer;

    /**
     * Pointer to next available buffered content byte in buffer
     */
    public int inputPtr;

    /**
     * Index of character after last available one in the buffer.
     */
    public int inputEnd;

    /**
     * Offset caused by data buffered before auto-detection.
     */
    public int bufferStart;

    /**
     * Number of bytes per character in the detected encoding
     */
    public int bytesRead;

    /**
     * Set by the check methods; meaningful only after detectEncoding.
     */
    public boolean bigEndian = true;

    public final boolean fromStream; // inputStream != null

    /*
    /**********************************************************************
    /* Instance construction
    /**********************************************************************
     */

    public JsonEncodingDetector(ReadContext codec, InputStream in) {
        this.codec = codec;
        inputStream = in;
        // The buffer comes from the codec and starts empty; ensureLoaded fills it.
        inputBuffer = codec.allocReadBuffer();
        inputPtr = 0;
        inputEnd = 0;
        bufferStart = 0;
        fromStream = true;
    }

    public JsonEncodingDetector(ReadContext codec, byte[] inputBuffer, int inputStart, int inputLen) {
        this.codec = codec;
        inputStream = null;
        this.inputBuffer = inputBuffer;
        inputPtr = inputStart;
        inputEnd = inputStart + inputLen;
        // Negative so that bufferStart + inputPtr gives an offset from inputStart. For example,
        // inputStart 10 gives bufferStart -10, and inputPtr 10 maps to 0.
        bufferStart = -inputStart;
        fromStream = false;
    }

    /*
    /**********************************************************************
    /* Format detection functionality
    /**********************************************************************
     */

    /**
     * Perform basic heuristic detection to verify that contents "look like" JSON
     *
     * @param g accessor used for reading contents
     * @return {@link MatchLevel} indicating how well contents matched expected JSON format
     * @throws IOException On read failure
     */
    public static MatchLevel detectJsonMatch(ByteAccessor g) throws IOException {
        // Empty input is inconclusive rather than a mismatch.
        if (!g.hasMoreBytes()) {
            return MatchLevel.INCONCLUSIVE;
        }
        byte b = g.nextByte();

        // If we have a UTF-8 BOM marker, skip it
        if (b == UTF8_BOM_1) {
            if (!g.hasMoreBytes()) {
                return MatchLevel.INCONCLUSIVE;
            }
            if (g.nextByte() != UTF8_BOM_2) {
                return MatchLevel.NO_MATCH;
            }
            if (!g.hasMoreBytes()) {
                return MatchLevel.INCONCLUSIVE;
            }
            if (g.nextByte() != UTF8_BOM_3) {
                return MatchLevel.NO_MATCH;
            }
            if (!g.hasMoreBytes()) {
                return MatchLevel.INCONCLUSIVE;
            }
            b = g.nextByte();
        }
        // First significant byte after any BOM and whitespace, or -1 at end.
        int ch = skipWhitespace(g, b);
        if (ch < 0) { // e.g. whitespace-only
            return MatchLevel.INCONCLUSIVE;
        }
        // Very first: one of curly/square bracket (JSON Object/Array)
        if (ch == '{') {
            // next non-space is either double-quote, or closing bracket
            int ch2 = nextNonWhitespaceOrEnd(g);
            if (ch2 < 0) {
                return MatchLevel.INCONCLUSIVE;
            }
            if (ch2 == '"' || ch2 == '}') {
                return MatchLevel.SOLID_MATCH;
            }
            return MatchLevel.NO_MATCH;
        }
        if (ch == '[') {
            int ch2 = nextNonWhitespaceOrEnd(g);
            if (ch2 < 0) {
                return MatchLevel.INCONCLUSIVE;
            }
            if (ch2 == ']' || ch2 == '[') {
                return MatchLevel.SOLID_MATCH;
            }
            return MatchLevel.SOLID_MATCH;
        }
        // other values only give a weak match
        MatchLevel score = MatchLevel.WEAK_MATCH;

        // Ok: quoted String?
        if (ch == '"') {
            return score;
        }
        // also: unquoted numbers...
        if (ch <= '9' && ch >= '0') { // number
            return score;
        }
        // or negative number
        if (ch == '-') {
            // Whitespace between '-' and the digit is skipped here.
            int ch2 = nextNonWhitespaceOrEnd(g);
            if (ch2 < 0) {
                return MatchLevel.INCONCLUSIVE;
            }
            if (ch2 > '9' || ch2 < '0') { // not number
                return MatchLevel.NO_MATCH;
            }
            return score;
        }
        // and maybe 'true', 'false' or 'null'
        if (ch == 'n') {
            // The first letter is already consumed, so only the rest is compared. Bytes after the
            // literal are not checked, so "nullx" still matches weakly.
            return matchLiteral(g, "ull", score);
        }
        if (ch == 't') {
            return matchLiteral(g, "rue", score);
        }
        if (ch == 'f') {
            return matchLiteral(g, "alse", score);
        }
        return MatchLevel.NO_MATCH;
    }

    /**
     * Returns -1 at end of input, else the next non-whitespace byte as 0..255.
     */
    public static int nextNonWhitespaceOrEnd(ByteAccessor g) throws IOException {
        if (!g.hasMoreBytes()) {
            return -1;
        }
        return skipWhitespace(g, g.nextByte());
    }

    /**
     * Only space, CR, LF and tab count as whitespace. The result is unsigned 0..255, which leaves
     * -1 free to mean end of input.
     */
    public static int skipWhitespace(ByteAccessor g, byte ch) throws IOException {
        while (true) {
            int i = ch & 0xFF;
            if (i != 0x20 && i != 0xD && i != 0xA && i != 0x9) {
                return i;
            }
            if (!g.hasMoreBytes()) {
                return -1;
            }
            ch = g.nextByte();
        }
    }

    public static MatchLevel matchLiteral(ByteAccessor g, String literal, MatchLevel score) throws IOException {
        for (int i = 0, end = literal.length(); i < end; ++i) {
            if (!g.hasMoreBytes()) {
                return MatchLevel.INCONCLUSIVE;
            }
            // Compares the byte with the char; this works because the literals are ASCII.
            if (g.nextByte() != literal.charAt(i)) {
                return MatchLevel.NO_MATCH;
            }
        }
        return score;
    }

    /*
    /**********************************************************************
    /* Encoding detection during actual parsing
    /**********************************************************************
     */

    /**
     * Detects the encoding of the content and creates a parser for it:
     * a byte-based one for UTF-8 with field name canonicalization enabled,
     * otherwise a reader-based one.
     */
    public ConfigContext createParser(int features, JsonCodec jsonCodec, ByteSymbolTable byteSymbols, CharSymbolTable charSymbols, int factoryFeatures)
            throws IOException {
        // Detection also moves inputPtr past any BOM, so the parser sees only the content after
        // it.
        final TextEncoding enc = detectEncoding();
        if (enc == TextEncoding.UTF8) {
            // let's then see if canonicalization is enabled; if not, just use defaults:
            if (FactoryConfig.Feature.CANONICALIZE_FIELD_NAMES.enabledIn(factoryFeatures)) {
                // yes, it is:
                ByteSymbolTable can = byteSymbols.makeChild(factoryFeatures);
                return new Utf8ByteParser(codec, features, inputStream, jsonCodec, can,
                        inputBuffer, inputPtr, inputEnd, fromStream);
            }
        }
        // Non-UTF-8 input, or UTF-8 with canonicalization off, goes through a char-based reader.
        return new CharReaderParser(codec, features,
                constructReader(), jsonCodec, charSymbols.makeChild(factoryFeatures));
    }

    /**
     * Method to use for constructing a {@link java.io.Reader} for decoding content
     * of given input stream, using the detected encoding.
     * Needed since encoding alone is not enough to know endianness,
     * which matters for UTF-16 and UTF-32.
     */
    public Reader constructReader() throws IOException {
        // Depends on detectEncoding having stored the encoding on the codec first.
        final TextEncoding enc = codec.getEncoding();
        final int bits = enc.bits();

        switch (bits) {
            case 8:
            case 16:
                InputStream in = inputStream;

                // A byte-array source wraps the unread bytes. A stream source must replay bytes
                // already buffered during detection before the rest of the stream.
                if (in == null) {
                    in = new ByteArrayInputStream(inputBuffer, inputPtr, inputEnd - inputPtr);
                } else {
                    // Also, if we have any read but unused input (i.e. from BOM etc)...
                    if (inputPtr < inputEnd) {
                        in = new PrefixedInputStream(codec, in, inputBuffer, inputPtr, inputEnd);
                    }
                }
                return new InputStreamReader(in, enc.javaName());

            case 32:
                // UTF-32 uses a dedicated reader that is given the preloaded bytes and the byte
                // order.
                return new Utf32Reader(codec, inputStream,
                        inputBuffer, inputPtr, inputEnd, /* bytes pre loaded */
                        codec.getEncoding().isBigEndian()
                );
        }
        // Any other character width is unexpected here.
        throw new RuntimeException("Internal error");
    }

    /**
     * Method that will use heuristics to try to determine most probable encoding
     * (UTF-8, UTF-16 or UTF-32 variant) that is used.
     * If it cannot be reliably concluded; UTF8 (standard) is used.
     */
    public TextEncoding detectEncoding()
            throws IOException {
        final TextEncoding enc;

        // Four bytes are needed for the UTF-32 and BOM checks. With only two or three the UTF-16
        // check is used, and with fewer UTF-8 is assumed.
        if (ensureLoaded(4)) {
            // Big-endian view of the first four bytes; shifting by 24 discards the sign of the
            // unmasked first byte. Bytes 00 00 FE FF give 0x0000FEFF.
            int quad = (inputBuffer[inputPtr] << 24)
                    | ((inputBuffer[inputPtr + 1] & 0xFF) << 16)
                    | ((inputBuffer[inputPtr + 2] & 0xFF) << 8)
                    | (inputBuffer[inputPtr + 3] & 0xFF);

            // The BOM is checked first so its bytes are skipped, then UTF-32, then UTF-16 on the
            // top two bytes. For example, "{\0\"\0" gives 0x7B002200. That fails both UTF-32
            // checks, and 0x7B00 passes as UTF-16 LE.
            if (!checkUtf32Bom(quad) && !checkUtf32Pattern(quad) && !checkUtf16Pattern(quad >>> 16)) {
                enc = TextEncoding.UTF8;
                codec.setEncoding(enc);
                return enc;
            }
        } else if (ensureLoaded(2)) {
            int i16 = ((inputBuffer[inputPtr] & 0xFF) << 8)
                    | (inputBuffer[inputPtr + 1] & 0xFF);
            if (!checkUtf16Pattern(i16)) {
                enc = TextEncoding.UTF8;
                codec.setEncoding(enc);
                return enc;
            }
        } else {
            enc = TextEncoding.UTF8;
            codec.setEncoding(enc);
            return enc;
        }

        // bytesRead was set by whichever check succeeded.
        switch (bytesRead) {
            case 1:
                enc = TextEncoding.UTF8;
                break;
            case 2:
                enc = bigEndian ? TextEncoding.UTF16_BE : TextEncoding.UTF16_LE;
                break;

            case 4:
                enc = bigEndian ? TextEncoding.UTF32_BE : TextEncoding.UTF32_LE;
                break;

            default:
                throw new RuntimeException("Internal error");
        }

        codec.setEncoding(enc);
        return enc;
    }

    /**
     * Reads until at least minimum bytes are buffered. A byte-array source cannot grow, and a read
     * of 0 or -1 counts as end.
     */
    public boolean ensureLoaded(int minimum)
            throws IOException {
        int gotten = (inputEnd - inputPtr);
        while (gotten < minimum) {
            int count;

            if (inputStream == null) { // block source
                count = -1;
            } else {
                count = inputStream.read(inputBuffer, inputEnd, inputBuffer.length - inputEnd);
            }
            if (count < 1) {
                return false;
            }
            inputEnd += count;
            gotten += count;
        }
        return true;
    }

    public final boolean checkUtf16Pattern(int type) {
        // UTF-16?
        if ((type & 0xFF00) == 0) { // 00 xx -> BE
            // A zero high byte means the first character is ASCII in big-endian order.
            bigEndian = true;
        } else if ((type & 0x00FF) == 0) { // xx 00 -> LE
            bigEndian = false;
        } else { // no-go
            return false;
        }
        bytesRead = 2;
        return true;
    }

    public final boolean checkUtf32Bom(int bom) throws IOException {
        switch (bom) {
            // A matched BOM moves inputPtr past itself so parsing starts after it.
            case 0x0000FEFF: // UTF-32, BE
                bigEndian = true;
                inputPtr += 4;
                bytesRead = 4;
                return true;
            case 0xFFFE0000: // UTF-32, LE
                inputPtr += 4;
                bytesRead = 4;
                bigEndian = false;
                return true;
            // These orders are rejected; reportUnsupportedEndianness always throws.
            case 0x0000FFFE:
                reportUnsupportedEndianness("2143");
                reportUnsupportedEndianness("3412");
                break;
            case 0xFEFF0000:
                reportUnsupportedEndianness("3412");
                break;
        }
        // UTF-16 BOMs are tested after UTF-32, so FF FE 00 00 is read as UTF-32 LE rather than
        // UTF-16 LE.
        if ((bom >>> 16) == 0xFEFF) { // UTF-16, BE
            inputPtr += 2;
            bytesRead = 2;
            bigEndian = true;
            return true;
        }
        if ((bom >>> 16) == 0xFFFE) { // UTF-16, LE
            inputPtr += 2;
            bytesRead = 2;
            bigEndian = false;
            return true;
        }
        // Shifting by 8 leaves the first three bytes, EF BB BF.
        if ((bom >>> 8) == 0xEFBBBF) { // UTF-8
            inputPtr += 3;
            bytesRead = 1;
            bigEndian = true; // doesn't matter
            return true;
        }

        return false;
    }

    public final boolean checkUtf32Pattern(int quad) throws IOException {
        // An ASCII character in UTF-32 has three zero bytes. 0x0000007B is big-endian and
        // 0x7B000000 little-endian.
        if ((quad >> 8) == 0) { // 0x0000007F -> BE
            bigEndian = true;
        } else if ((quad & 0x00FFFFFF) == 0) { // 0x7F000000 -> LE
            bigEndian = false;
        } else if ((quad & 0xFF00FFFF) == 0) { // 0x007F0000
            reportUnsupportedEndianness("3412");
        } else if ((quad & 0xFFFF00FF) == 0) { // 0x00007F00
            reportUnsupportedEndianness("2143");
        } else { // garbage (first is NOT ascii)?
            return false;
        }

        bytesRead = 4;
        return true;
    }

    /**
     * Always throws, so callers never continue past it.
     */
    public final void reportUnsupportedEndianness(String type) throws IOException {
        throw new CharConversionException("Unsupported UCS-4 endianness (" + type + ") detected");
    }
}
