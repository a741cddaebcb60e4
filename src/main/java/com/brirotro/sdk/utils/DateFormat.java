package com.brirotro.sdk.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats epoch milliseconds as local date and time text.
 */
public class DateFormat {

    public static final String sPattern = "yyyy-MM-dd HH:mm:ss";

    public static String format(long epochMillis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(epochMillis));
    }

    /** The epoch milliseconds of a local date and time text in the given pattern. */
    public static long parse(String text, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern, Locale.US).parse(text).getTime();
    }
}
