package com.brirotro.sdk.timeout;

import java.util.Calendar;
import java.util.Date;

/**
 * Day bounds for the record stores.
 */
public class TimeUtil {

    /** 00:00:00.000 of the day (month 1..12). */
    public static Date getStartOfDay(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    /** 23:59:59.999 of the day (month 1..12). */
    public static Date getEndOfDay(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getStartOfDay(year, month, day));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }
}
