package com.brirotro.sdk.common.utils;

/**
 * Null-safe string tests.
 */
public class StringUtils {
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }
}
