/*
 * Collects string helpers: byte-to-hex output, XML character checks, a compress-then-Base64 round
 * trip, version and radix number parsing, GBK double-byte detection and two timestamp-based ID
 * generators. encodeBase64 and decodeBase64 are inverses that run ZlibUtils and Android Base64 in
 * opposite orders. containsInvalidChar and containsDoubleByte each loop over a string and call a
 * per-char test. parseLong appends a NUL terminator, which parseRadix relies on to stop its scan.
 */
package com.brirotro.sdk.util;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils2 {

    /**
     * Converts a byte array to a hexadecimal string
     */
    /**
     * Whether a scanned device name begins with the given name or name prefix, character for
     * character.
     */
    public static boolean matchesDeviceName(String name, String pattern) {
        // Case-sensitive prefix test. A null on either side gives false, and an empty pattern
        // matches every non-null name.
        return name != null && pattern != null && name.startsWith(pattern);
    }

    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder("");
        // Null or empty input returns null, not an empty string.
        if (b != null && b.length > 0) {
            for (int i = 0; i < b.length; i++) {
                // Masking with 0xFF stops sign extension, so byte -1 becomes "ff" rather than
                // "ffffffff"; a single hex digit gets a leading 0, so 10 becomes "0a".
                String hex = Integer.toHexString(b[i] & 0xFF);
                if (hex.length() < 2) {
                    sb.append(0);
                }
                sb.append(hex);
            }
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Whether the check string contains illegal characters
     */
    public static boolean containsInvalidChar(String str) {
        int len = str.length();
        for (int i = 0; i < len; i++) {
            // Returns at the first char that fails isValidXmlChar; an empty string gives false.
            if (!isValidXmlChar(str.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public static String encodeBase64(String value) {
        // getBytes uses the platform default charset, and decodeBase64 turns the bytes back into a
        // string with the same default.
        byte[] compress = ZlibUtils.compress(value.getBytes());
        byte[] encode = Base64.encode(compress, Base64.DEFAULT);
        // Base64.DEFAULT breaks the output into lines, and removeWhitespace joins them into one
        // line.
        return removeWhitespace(new String(encode));
    }

    public static String decodeBase64(String value) {
        // Reverses encodeBase64 step by step: Base64 decoding comes first, then
        // ZlibUtils.decompress.
        byte[] encode = Base64.decode(value.getBytes(), Base64.DEFAULT);
        byte[] decompress = ZlibUtils.decompress(encode);
        return new String(decompress);
    }

    public static int[] parseVersion(String version) {
        // Splits on a literal dot, so "1.2.10" gives {1, 2, 10}; a non-numeric part throws
        // NumberFormatException.
        String[] strs = version.split("\\.");
        int[] parts = new int[strs.length];
        for (int i = 0; i < strs.length; i++) {
            parts[i] = Integer.valueOf(strs[i]);
        }
        return parts;
    }

    /**
     * Returns "yyyyMMdd_HHmmssSSS_" followed by an unpadded random number from 0 to 99998, so the
     * random part varies in length.
     */
    public static String generateTimestampId() {
        Date d = new Date(System.currentTimeMillis());
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        String datestr = f.format(d);
        Random random = new Random();
        String prefix = datestr + "_";
        prefix += "" + random.nextInt(99999);
        return prefix;
    }

    /**
     * Returns fifteen date digits followed by a random 0–998 that "#000" pads to three digits (7
     * becomes "007"), giving 18 characters.
     */
    public static String generateIdWithCounter() {
        NumberFormat format = new DecimalFormat("#000");
        Date d = new Date(System.currentTimeMillis());
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmssSSS");
        String datestr = f.format(d);
        Random random = new Random();
        String suffix = format.format(random.nextInt(999));
        return datestr + suffix;
    }

    /**
     * A char counts as double-byte when GBK encodes it in more than one byte: 'a' takes 1 byte and
     * gives false, while a common CJK character takes 2 and gives true.
     */
    public static boolean isDoubleByte(char c) throws UnsupportedEncodingException {
        String characters = String.valueOf(c);
        byte[] bytes = characters.getBytes("GBK");
        return bytes.length > 1;
    }

    /**
     * Determine whether a string contains a double-byte character
     */
    public static boolean containsDoubleByte(String characters) {
        for (int i = 0; i < characters.length(); i++) {
            try {
                if (isDoubleByte(characters.charAt(i))) {
                    return true;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Check if valid XML character
     */
    public static boolean isValidXmlChar(char c) {
        // Tests one UTF-16 char at a time, so both halves of a surrogate pair (D800–DFFF) fail.
        // containsInvalidChar therefore reports any string with a character above U+FFFF as
        // invalid.
        if (c == 0x0009 ||
                c == 0x000A ||
                c == 0x000D ||
                (c >= 0x0020 && c <= 0xD7FF) ||
                (c >= 0xE000 && c <= 0xFFFD) ||
                (c >= 0x010000 && c <= 0x10FFFF)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isDecimalDigit(char ch) {
        return (ch >= '0') && (ch <= '9');
    }

    public static boolean isHexDigit(char ch) {
        return ((ch >= '0') && (ch <= '9')) || ((ch >= 'a') && (ch <= 'f')) || ((ch >= 'A') && (ch <= 'F'));
    }

    public static String removeWhitespace(String str) {
        if (str != null) {
            // \s* also matches empty runs, which are replaced with nothing, so every whitespace
            // character is removed: "a b\nc" gives "abc". Null gives "".
            Pattern pattern = Pattern.compile("\\s*|\t|\r|\n");
            Matcher matcher = pattern.matcher(str);
            return matcher.replaceAll("");
        } else {
            return "";
        }
    }

    /**
     * Converts a string to a long value
     */
    public static long parseLong(String str, int radix) {
        // The appended NUL is not a hex digit, so the loop in parseRadix stops at the end of the
        // text instead of indexing past the array. It also gives the lookahead at cArr[1]
        // something to read for one-char input. parseLong("0x1F", 0) gives 31, ("017", 0) gives 15
        // and ("12ab", 10) gives 12.
        str += '\000';
        return parseRadix(str.toCharArray(), radix);
    }

    /**
     * The second argument is the radix, and 0 means pick one from the prefix. The array must end
     * in a non-hex char, as parseLong ensures, and must hold at least two chars when it starts
     * with '0'. No sign is read, so "-5" gives 0, and overflow wraps without error.
     */
    public static long parseRadix(char[] cArr, int aIndex) {
        int mAmount = 0;
        int tRadix = aIndex;
        if (tRadix == 0) {
            if (cArr[0] == '0') {
                // "0x" prefix followed by a hex digit selects base 16
                if ((Character.toLowerCase(cArr[1]) == 'x') && cArr.length > 2 && isHexDigit(cArr[2])) {
                    tRadix = 16;
                    mAmount = 2;
                } else {
                    tRadix = 8;
                    mAmount = 1;
                }
            } else {
                tRadix = 10;
            }
        } else if ((tRadix == 16) && (cArr[0] == '0') && (Character.toLowerCase(cArr[1]) == 'x')) {
            mAmount = 2;
        }
        long result = 0L;
        while (isHexDigit(cArr[mAmount])) {
            long tem;
            if (isDecimalDigit(cArr[mAmount])) {
                tem = cArr[mAmount] - '0';
            } else {
                tem = Character.toLowerCase(cArr[mAmount]) - 'a' + 10;
            }
            // A digit the radix does not allow ends the number: "19" in base 8 gives 1. Radixes
            // above 16 still accept only 0–9 and a–f.
            if (tem >= tRadix) {
                break;
            }
            result *= tRadix;
            result += tem;
            mAmount++;
        }
        return result;
    }
}
