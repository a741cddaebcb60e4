/*
 * Renders bytes as one "0x"-prefixed hex string, two digits per byte from the inherited HEX_ARRAY
 * table; null or empty input gives an empty string.
 */
package com.brirotro.no.nordicsemi.android.nrftoolbox.utility;

public class ParserUtils extends no.nordicsemi.android.ble.utils.ParserUtils {
    public static String parseDebug(final byte[] data) {
        if (data == null || data.length == 0)
            return "";

        final char[] out = new char[data.length * 2];
        for (int j = 0; j < data.length; j++) {
            // Masking undoes sign extension, so byte -1 becomes 255 rather than -1 and both table
            // indexes stay within 0..15.
            int v = data[j] & 0xFF;
            out[j * 2] = HEX_ARRAY[v >>> 4];
            out[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return "0x" + new String(out);
    }
}
