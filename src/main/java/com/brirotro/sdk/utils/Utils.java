package com.brirotro.sdk.utils;

/**
 * Small number helpers.
 */
public class Utils {

    /** A score rounded to the nearest whole number. */
    public static int getInt(double value) {
        return (int) Math.round(value);
    }
}
