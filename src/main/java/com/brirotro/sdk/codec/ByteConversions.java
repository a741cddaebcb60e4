/*
 * Static, stateless helpers that convert between byte arrays, hex text, binary text and strings,
 * and that slice, trim or pad arrays. AdvParser builds its hex MAC addresses, versions and status
 * strings from bytesToHex, copyRange, toUnsigned and padLeft.
 */
package com.brirotro.sdk.codec;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

@SuppressLint("DefaultLocale")
public class ByteConversions {

    /**
     * Only upper-case hex digits map to 0 to 15; any other character gives -1 from indexOf, which
     * hexToBytes avoids for lower case by upper-casing first.
     */
    public static byte hexNibble(char ch) {
        return (byte) "0123456789ABCDEF".indexOf(ch);
    }

    public static int toUnsigned(byte b) {
        return b & 0xff;
    }

    public static String toBinaryString(String hexByte) {
        // One byte written in hex, as eight bits with the most significant first: "A5" gives "10100101".
        return padLeft(Integer.toBinaryString(Integer.parseInt(hexByte, 16) & 0xff), 8);
    }

    public static String bytesToBinaryString(byte[] bytes) {
        // The bytes as one unsigned number, most significant first, without leading zeros.
        return new java.math.BigInteger(1, bytes).toString(2);
    }

    public static String binaryPadded(String bits) {
        // Leading zeros up to a whole number of bytes: "101" gives "00000101".
        return padLeft(bits, (bits.length() + 7) / 8 * 8);
    }

    /**
     * Prepends zeros up to len; text already at least len long is returned unchanged, and null
     * gives an empty string. Example: ("7", 2) gives "07".
     */
    public static String padLeft(String text, int len) {
        String output = "";
        if (text == null) {
            return output;
        }

        for (int i = 0; i < len - text.length(); i++) {
            output = output + "0";
        }

        return output + text;
    }

    /**
     * Returns null only if UTF-8 is unsupported; unlike decodeUtf8, an empty array gives an empty
     * string.
     */
    public static String toUtf8String(byte[] byteSegment) {
        try {
            return new String(byteSegment, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

        }
        return null;
    }

    @SuppressLint("NewApi")
    public static ArrayList<byte[]> splitChunks(byte[] binBytes, int chunkSize) {
        // Null or empty input gives null, not an empty list.
        if (binBytes == null || binBytes.length == 0)

            return null;

        ArrayList<byte[]> chunks = new ArrayList<>();
        int binLen = binBytes.length;

        int startOffset = 0;
        // Full chunks are cut while more than chunkSize bytes remain, and the rest always forms a
        // last chunk of 1 to chunkSize bytes. Example: 10 bytes in chunks of 4 gives 4, 4 and 2;
        // exactly 8 gives 4 and 4, with no empty tail.
        for (startOffset = 0; startOffset < binLen - chunkSize; ) {
            int endOffset = startOffset + chunkSize;
            byte[] chunk = Arrays.copyOfRange(binBytes, startOffset, endOffset);
            chunks.add(chunk);

            startOffset = endOffset;
        }

        byte[] chunk = Arrays.copyOfRange(binBytes, startOffset, binLen);
        chunks.add(chunk);

        return chunks;
    }

    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.equals("")) {
            return null;
        }

        hex = hex.toUpperCase();
        // An odd trailing character is ignored: "ABC" gives one byte, 0xAB.
        int length = hex.length() / 2;
        char[] hexChars = hex.toCharArray();
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            data[i] = (byte) (hexNibble(hexChars[pos]) << 4
                    | hexNibble(hexChars[pos + 1]));
        }
        return data;
    }

    public static byte[] copyRange(byte[] data, int start, int end) {
        // end is exclusive. A negative length or an out-of-range index throws inside the try, so
        // the trace is printed and null returned.
        int destLen = end - start;
        try {

            byte[] dest = new byte[destLen];

            System.arraycopy(data, start, dest, 0, destLen);
            return dest;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String toAsciiString(byte[] data) {
        if (data == null) {
            return "";
        }

        String output = "";
        char[] buff = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            // Each byte becomes one char; bytes 0x80 and above are sign-extended into chars from
            // U+FF80 up. trim then drops leading and trailing characters up to space, including
            // NUL padding.
            buff[i] = (char) data[i];
        }

        for (char c : buff) {
            output = output + c;
        }

        return output.trim();
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            // Null gives the four-letter text "null", not null or an empty string.
            return "null";
        }

        String hex = "";
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is two upper-case digits with no separators: {0x0A, 0xFF} gives "0AFF".
            String item = Integer.toHexString(0xff & bytes[i]);
            hex = item.length() == 1 ? hex + "0" + item : hex + item;
        }

        // make characters as uppercase
        hex = hex.toUpperCase();

        return hex.trim();
    }

    public static String bytesToHexDashed(byte[] bytes) {
        String hex = "";
        if (bytes == null) {
            return hex;
        }

        // Same digits as bytesToHex with a dash between bytes: {0x0A, 0xFF} gives "0A-FF"; null
        // gives "".
        for (int i = 0; i < bytes.length; i++) {
            String item = Integer.toHexString(0xff & bytes[i]);
            hex = item.length() == 1 ? hex + "0" + item : hex + item;

            if (i < bytes.length - 1)
                hex += "-";
        }

        return hex.toUpperCase();
    }

    @TargetApi(9)
    public static byte[] trimTrailingZeros(byte[] data) {
        int i = data.length - 1;
        // An all-zero or empty array gives an empty array, and {1, 0, 2, 0, 0} gives {1, 0, 2}.
        while (i >= 0 && data[i] == 0) {
            --i;
        }

        return Arrays.copyOf(data, i + 1);
    }

    public static String decodeUtf8(byte[] data) {
        // Null or empty input gives null, unlike toUtf8String.
        if (data == null || data.length <= 0) {

            return null;
        }
        try {
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Converts two little-endian bytes to an unsigned 16-bit value.
     */
    public static int readUint16LE(byte[]  bytes) {
        if (bytes == null || bytes.length < 2) {
            return 0;
        }
        int low = bytes[0] & 0xFF;
        // The mask removes the sign extension a negative byte brings when shifted. Example: {0x34,
        // 0x12} gives 0x1234, 4660; {0xFF, 0xFF} gives 65535.
        int high = (bytes[1] << 8) & 0xFF00;
        return (high | low);
    }

    public static String bytesToHexLower(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Lower-case, no separators and no trim; a null array throws NullPointerException from the
        // for-each.
        for (byte by : bytes) {
            String hex = Integer.toHexString(0xFF & by);
            if (hex.length() == 1) {
                sb.append("0");
            }
            sb.append(hex);
        }
        return sb.toString();
    }

}
