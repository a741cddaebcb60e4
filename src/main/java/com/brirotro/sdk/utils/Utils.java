package com.brirotro.sdk.utils;

/**
 * Small number helpers.
 */
public class Utils {

    /** Throws a NullPointerException that names the argument when it is null. */
    public static <T> T checkNotNull(T value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " == null");
        }
        return value;
    }

    /** A score rounded to the nearest whole number. */
    public static int getInt(double value) {
        return (int) Math.round(value);
    }
}
