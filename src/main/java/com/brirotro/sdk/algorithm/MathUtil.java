package com.brirotro.sdk.algorithm;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Numeric helpers of the signal analyzers.
 */
public final class MathUtil {
    private MathUtil() {
    }

    /** The value rounded half-up to the given number of decimals. */
    public static double round(int digits, double value) {
        return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).doubleValue();
    }
}
