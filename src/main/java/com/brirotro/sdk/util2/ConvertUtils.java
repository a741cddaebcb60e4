/*
 * Static numeric and text conversions: temperature with one-decimal rounding, an unsigned byte
 * value, and UTF-8 decoding.
 */
package com.brirotro.sdk.util2;

import com.zendatro.utils.KeepNotProguard;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

public class ConvertUtils {

    @KeepNotProguard
    public static double celsiusToFahrenheit(double degrees) {
        // Example: 36.6 gives 97.88, which rounds half-up at one decimal to 97.9.
        return new BigDecimal(degrees * 9 / 5 + 32).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static int toUnsignedInt(byte value) {
        // Masking keeps only the low eight bits, so byte -1 becomes 255.
        return value & 0xFF;
    }


    /**
     * 转uft8的字符串
     */
    public static String bytesToUtf8(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }


}
