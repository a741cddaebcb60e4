/*
 * isEmpty looks only at length, while isBlank also accepts text made only of whitespace, so "  "
 * is blank but not empty.
 */
package com.brirotro.sdk.common.utils;

/**
 * Null-safe string tests.
 */
public class StringUtils {
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** True for null, empty, or only whitespace. */
    public static boolean isBlank(CharSequence text) {
        if (text == null) {
            return true;
        }
        // Stops at the first non-whitespace char; an empty string skips the loop and counts as
        // blank.
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(CharSequence text) {
        return !isBlank(text);
    }
}
