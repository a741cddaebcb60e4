/*
 * Computes an MD5 hex digest, converts text to and from Base64 through Android's Base64, decodes
 * hex pairs into characters, and formats numbers with a bounded count of fraction digits. Text
 * always becomes bytes as UTF-8. md5Hex passes any failure through sneakyThrow, so a checked
 * exception leaves undeclared and unwrapped.
 */
package com.brirotro.sdk.util5;

import android.util.Base64;


import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public final class StringUtilsKt {
    @NotNull
    public static final String md5Hex(@NotNull String text) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            byte[] input = messageDigest.digest(bytes);
            // BigInteger(1, ...) treats the digest as positive and drops leading zeros, so hex can
            // be shorter than 32 digits before padStart.
            String hex = (new BigInteger(1, input)).toString(16);
            // Pads to the 32 hex digits of a 128-bit digest; BigInteger.toString gives lowercase
            // letters.
            return kotlin.text.StringsKt.padStart(hex, 32, '0');
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @NotNull
    public static final String base64Encode(@NotNull String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // NO_WRAP: the output has no line breaks.
        byte[] encoded = Base64.encode(data, Base64.NO_WRAP);
        return new String(encoded, StandardCharsets.UTF_8);
    }

    @NotNull
    public static final String base64Decode(@NotNull String text) {
        byte[] data = Base64.decode(text, Base64.NO_WRAP);
        // Decoded bytes are read as UTF-8, so base64Decode(base64Encode(s)) returns s for any
        // string without unpaired surrogates.
        return new String(data, StandardCharsets.UTF_8);
    }

    @NotNull
    public static final String hexToString(@NotNull String hex) {
        StringBuilder sb = new StringBuilder();
        int length = hex.length();

        // Each pair of hex digits becomes one char with code 0 to 255: "41" gives "A". An empty
        // string gives "", an odd length throws StringIndexOutOfBoundsException on the last pair,
        // and a non-hex digit throws NumberFormatException.
        for(int index = 0; index < length; index += 2) {
            String s = hex.substring(index, index + 2);
            sb.append((char)Integer.parseInt(s, 16));
        }

        return sb.toString();
    }

    @NotNull
    public static final String formatNumber(@NotNull Number number, int digits) {
        // The pattern "0" forces no fraction digits, so trailing zeros are dropped and 3.0 prints
        // as "3"; symbols follow the default locale, so the decimal separator may be a comma.
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.getDefault()));
        format.setMaximumFractionDigits(digits);
        Number value;
        if (!(number instanceof Float) && !(number instanceof Double)) {
            // Other Number types go straight to DecimalFormat, which rounds half-even by default.
            value = number;
        } else {
            double doubleValue = number.doubleValue();
            // The double's exact binary value is rounded half-even to digits places: 1.25 with 1
            // digit gives 1.2, and 2.675 with 2 digits gives 2.67 because the double lies just
            // below 2.675.
            value = new BigDecimal(doubleValue).setScale(digits, RoundingMode.HALF_EVEN);
        }

        return format.format(value);
    }

    // Default-argument variant: bit 0 of mask set means digits defaults to 1
    public static String formatNumber(Number number, int digits, int mask, Object marker) {
        // Only bit 0 of mask is examined: formatNumber(x, 5, 1, null) formats with 1 digit, and a
        // mask of 0 keeps 5.
        if ((mask & 1) != 0) {
            digits = 1;
        }

        return formatNumber(number, digits);
    }

    /**
     * The cast to the type parameter is unchecked, so any Throwable, checked or not, leaves
     * unchanged; the RuntimeException return type only lets callers write throw sneakyThrow(e),
     * and the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
