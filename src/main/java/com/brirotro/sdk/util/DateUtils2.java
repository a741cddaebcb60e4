/*
 * Converts between date strings, Date and Calendar values and short display texts, with the dash
 * form yyyy-MM-dd as the main date shape and slash and HH:mm forms at the edges. The week helpers
 * all start from getMondayOffsetDays, which moves the current time back to Monday, and then add
 * whole weeks or six days. daysBetween and daysDiff divide a time difference by one day and round,
 * so a daylight-saving hour does not change the count. Parse failures are mostly swallowed and
 * become 0, false or the input text. Malformed input to the split-based helpers instead throws
 * array or number exceptions.
 */
package com.brirotro.sdk.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils2 {

    public static final int FIRST = 0;
    public static final int SECOND = 1;
    public static final int THIRD = 2;
    public static final int FOURTH = 3;

    /**
     * Compares only the calendar day: today is formatted and parsed again so its time of day is
     * dropped, and a compare result below zero means the date is earlier. "2015-08-22" gives true
     * on any later day and false on that day itself. An unparsable or null input leaves isToday at
     * 0 and so yields false.
     */
    public static boolean isBeforeToday(String date) {
        boolean flag = false;
        int isToday = 0;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            Date date1 = format.parse(date);
            Date today = format.parse(format.format(new Date()));
            isToday = date1.compareTo(today);
        } catch (Exception e) {
        }
        if (isToday < 0) {
            flag = true;
        }
        return flag;
    }


    /**
     * Returns bdate minus smdate in calendar days, positive when bdate is later. Both times are
     * moved to midnight, and rounding the seconds over 86400 absorbs leftover milliseconds and a
     * 23- or 25-hour daylight-saving day, so Monday 18:00 to Wednesday 09:00 gives 2.
     */
    public static  int daysBetween(Date smdate,Date bdate){
        Calendar cal = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal.setTime(smdate);
        cal2.setTime(bdate);
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        cal2.set(Calendar.HOUR_OF_DAY,0);
        cal2.set(Calendar.MINUTE,0);
        cal2.set(Calendar.SECOND,0);
        long time1 = cal.getTime().getTime()/1000;
        long time2 = cal2.getTime().getTime()/1000;
        return (int) Math.round((time2-time1)/(3600*24.0));
    }



    /**
     * Splits on '-' into a fixed array of three, so "2015-08-24" gives {2015, 8, 24} with the
     * month one-based as written. Fewer parts leave zeros, more than three throw
     * ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
     */
    public static int[] parseDateParts(String date) {
        int[] parts = new int[3];
        String[] splits = date.split("-");
        for (int i = 0; i < splits.length; i++) {
            parts[i] = Integer.valueOf(splits[i]);
        }
        return parts;
    }

    public static String formatDate(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return df.format(date);
    }

    public static String formatDateMinute(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return df.format(date);
    }

    /**
     * Moves the current moment to Monday of this week but keeps the time of day, so callers
     * wanting midnight must clear the hour fields themselves.
     */
    public static Calendar getWeekMonday(){
        int dayOffset = getMondayOffsetDays();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, dayOffset);
        return cal;
    }

    /**
     * Expects "date HH:mm..." text. daysDiff(now, timeStr) counts whole days since the given date.
     * A count of 0 or 1 gives a fixed label plus the time, and any other count, including a
     * negative one for a future date, returns only the date part. Text without a space or a colon
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String formatRecentTime(Context context, String timeStr) {
        String current_time = getNowFormatted(null);
        String lastTimeStr = timeStr;
        int days = daysDiff(current_time, lastTimeStr);
        String[] time = lastTimeStr.split(" ");
        String[] after_time = time[1].split(":");
        int after_hour = Integer.valueOf(after_time[0]);
        // Parsing and then padding turns a minute written as "5" or "05" into "05".
        String after_minute = (Integer.valueOf(after_time[1]) < 10 ? "0" : "") + Integer.valueOf(after_time[1]);
        time[1] = after_time[0] + ":" + after_time[1];
        if (days == 0) {
            // Hours 13 to 23 are shifted down by 12, so 14:05 shows as 2:05; hours 0 to 12 are
            // shown unchanged.
            if (after_hour > 12) {
                return "\ufffd\ufffd\ufffd\uc8ec\ufffd\ufffd\ufffd\ufffd " + (after_hour-12) + ":" + after_minute;
            } else {
                return "\ufffd\ufffd\ufffd\uc8ec\ufffd\ufffd\ufffd\ufffd " + after_hour + ":" + after_minute;
            }
        } else if (days == 1) {
            if (after_hour > 12) {
                return "\ufffd\ufffd\ufffd\uc8ec\ufffd\ufffd\ufffd\ufffd " + (after_hour-12) + ":" + after_minute;
            } else {
                return "\ufffd\ufffd\ufffd\uc8ec\ufffd\ufffd\ufffd\ufffd " + after_hour + ":" + after_minute;
            }
        } else {
            return time[0];
        }
    }

    /**
     * 时间差
     */
    public static int daysDiff(String date1,String date2) {
        System.out.println("date2="+date2);
        System.out.println("date1="+date1);
        // Only the date part before the space is compared, so "2015-08-24 23:59" and "2015-08-24
        // 00:00" fall on the same day.
        date1 = date1.split(" ")[0];
        date2 = date2.split(" ")[0];
        SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");
        int days = 0;
        try {
            Date date = myFormatter.parse(date1);
            Date mydate = myFormatter.parse(date2);
            long dif = date.getTime() - mydate.getTime();
            // The result is date1 minus date2 in whole days. "2015-08-24" minus
            // "2015-08-22" gives 2. A parse failure returns 0.
            days = (int) Math.round(dif / (1000.0 * 60 * 60 * 24));
        } catch (Exception e) {
        }
        return days;
    }

    /**
     * A null argument selects the millisecond pattern, whose output beforeDot can trim. A non-null
     * pattern goes straight to SimpleDateFormat, which throws IllegalArgumentException if the
     * pattern is invalid.
     */
    public static String getNowFormatted(String formatStr) {
        Date date = new Date();
        String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
        if (formatStr != null) {
            pattern = formatStr;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(date);
    }


    /**
     * 'yyyy/MM/dd' to 'yyyy-MM-dd'
     */
    public static String toDashDate(String slashDate) {
        // Null gives "". Otherwise any time part is dropped first, so "2015/01/02 08:00" becomes
        // "2015-01-02"; text with fewer than three slash parts throws
        // ArrayIndexOutOfBoundsException.
        if (slashDate != null) {
            String[] dates = getDatePart(slashDate).split("/");
            return dates[0] + "-" + dates[1] + "-" + dates[2];
        }
        return "";
    }


    /**
     * Counts whole days between now and a "yyyy/MM/dd HH:mm:ss" time in either direction,
     * truncating, so 36 hours gives 1. A positive count is followed by one fixed label; zero or a
     * parse failure gives a second fixed label.
     */
    public static String dayDistanceText(String lastTime) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        long days = 0L;
        try {
            Date now = new Date();
            Date last = sdf.parse(lastTime);
            long time1 = now.getTime();
            long time2 = last.getTime();
            long diff;
            if (time1 < time2) {
                diff = time2 - time1;
            } else {
                diff = time1 - time2;
            }
            days = diff / (1000 * 60 * 60 * 24);
        } catch (ParseException e) {
            e.printStackTrace();
            days = 0L;
        }
        return days > 0L ? days + "\ufffd\ufffd\u01f0" : "\ufffd\ufffd\ufffd\ufffd";
    }


    /**
     * Get the Calendar object after weeks specified weeks
     *
     * @param week the week number, may be negative
     * @return Calendar
     */
    public static Calendar getMondayOfWeekOffset(int week) {
        // Week 0 is this week's Monday, -1 last Monday and 2 the Monday two weeks ahead; the time
        // of day stays as it is now.
        int dayOffset = getMondayOffsetDays();
        int totalDayOffset = dayOffset + week * 7;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, totalDayOffset);
        return cal;
    }

    /**
     * Format the time into HH:mm format
     *
     * @param time 00:00:00
     */
    public static String formatHourMinute(String time) {
        // DateFormat.parse reads from the start and ignores trailing text, so "08:30:00" gives
        // "08:30" and "8:5" gives "08:05".
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        Date date = null;
        try {
            date = format.parse(time);
        } catch (Exception e) {
        }
        // Text that cannot be parsed, such as "", is returned as it is.
        return date == null ? time : format.format(date);
    }


    /**
     * Returns the day of the week
     */
    public static int dayOfWeek(String date) {
        // Calendar months are zero-based, hence the minus one. The result uses Calendar numbering
        // from SUNDAY 1 to SATURDAY 7, so "2015-08-24" gives 2 (MONDAY); null gives today's value.
        Calendar cal = Calendar.getInstance();
        if (date != null) {
            String[] dates = date.split("-");
            cal.set(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]) - 1, Integer.parseInt(dates[2]));
        }
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * The number of days from the current date to the starting date of this week
     */
    public static int getMondayOffsetDays() {
        // Treats Monday as the first day of the week. DAY_OF_WEEK runs from Sunday 1 to Saturday
        // 7, so Monday gives 0, Wednesday -2, Saturday -5 and Sunday the special case -6. The
        // result always lies in -6..0.
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_WEEK);
        int dayOffset;
        if (day == Calendar.SUNDAY) {
            dayOffset = -6;
        } else {
            dayOffset = 2 - day;
        }
        return dayOffset;
    }


    /**
     * Format year month day hour minute in
     * yyyy-MM-dd HH:mm format
     */
    public static String formatDateTimeParts(int year, int month, int day, int hour, int minute) {
        // The date builder already ends with a space, so (2015, 7, 24, 8, 5) becomes "2015-08-24
        // 08:05"; the month is zero-based as in Calendar.
        StringBuilder date = formatYearMonthDay(year, month, day);
        StringBuilder time = formatTimeOfDay(hour, minute);
        return date.toString() + (time.toString());
    }

    /**
     * Format year month day
     */
    public static StringBuilder formatYearMonthDay(int year, int month, int day) {
        // Takes a zero-based month and adds one, so (2015, 7, 4) gives "2015-08-04 ". The trailing
        // space is what separates date and time in formatDateTimeParts. The year is not padded.
        StringBuilder sb = new StringBuilder();
        sb.append(year);
        sb.append("-");
        if (month + 1 > 9) {
            sb.append(month + 1);
        } else {
            sb.append("0" + (month + 1));
        }
        sb.append("-");
        if (day > 9) {
            sb.append(day);
        } else {
            sb.append("0" + day);
        }
        sb.append(" ");
        return sb;
    }

    /**
     * Format time
     */
    public static StringBuilder formatTimeOfDay(int hour, int minute) {
        // Pads each field to two digits, so (8, 5) gives "08:05".
        StringBuilder sb = new StringBuilder();
        if (hour > 9) {
            sb.append(hour);
        } else {
            sb.append("0" + hour);
        }
        sb.append(":");
        if (minute > 9) {
            sb.append(minute);
        } else {
            sb.append("0" + minute);
        }
        return sb;
    }


    /**
     * Format month day
     */
    public static StringBuilder formatMonthDay(int month, int day) {
        // Same zero-based month rule and trailing space as formatYearMonthDay, without the year:
        // (7, 4) gives "08-04 ".
        StringBuilder sb = new StringBuilder();
        if (month + 1 > 9) {
            sb.append(month + 1);
        } else {
            sb.append("0" + (month + 1));
        }
        sb.append("-");
        if (day > 9) {
            sb.append(day);
        } else {
            sb.append("0" + day);
        }
        sb.append(" ");
        return sb;
    }


    /**
     * Gets the date portion from date time
     *
     * @param datetime "2015-08-24 08:00:00"
     * @return 2015-08-24
     */
    public static String getDatePart(String datetime) {
        // Text without a space is returned whole.
        String[] dateTimes = datetime.split(" ");
        return dateTimes[0];
    }


    /**
     * Returns the part before the first dot
     */
    public static String beforeDot(String dateTime) {
        // Strips the milliseconds from the default output of getNowFormatted, so "2015-08-24
        // 08:00:00.123" gives "2015-08-24 08:00:00"; text without a dot is returned whole.
        String[] times = dateTime.split("\\.");
        return times[0];
    }

    /**
     * "2015/01/01" --> Date
     */
    public static Date parseSlashDate(String slashDateStr) {
        // Only year, month and day are set, so the returned Date keeps the current time of day.
        // Null returns now, and the lenient Calendar rolls an out-of-range day or month into the
        // next one.
        Calendar cal = Calendar.getInstance();
        if (slashDateStr != null) {
            String[] dates = slashDateStr.split("/");
            cal.set(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]) - 1, Integer.parseInt(dates[2]));
        }
        return cal.getTime();
    }

    /**
     * "2015-01-01" --> Date
     */
    public static Date parseDashDate(String dashDateStr) {
        // Same as parseSlashDate but splits on '-', so "2015-01-01" gives 1 January 2015 at the
        // current clock time.
        Calendar cal = Calendar.getInstance();
        if (dashDateStr != null) {
            String[] dates = dashDateStr.split("-");
            cal.set(Integer.parseInt(dates[0]), Integer.parseInt(dates[1]) - 1, Integer.parseInt(dates[2]));
        }
        return cal.getTime();
    }

    /**
     * Gets the last day of the specified week after
     *
     * @param week
     * @return Calendar
     */
    public static Calendar getSundayOfWeekOffset(int week) {
        int dayOffset = getMondayOffsetDays();
        // Adding six to the Monday offset gives that week's Sunday: week 0 is the current or
        // coming Sunday, at the current time of day.
        int totalDayOffset = dayOffset + week * 7 + 6;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, totalDayOffset);
        return cal;
    }

    /**
     * Obtain the current date string
     *
     * @return stringdate
     */
    public static String currentDateTime() {
        // Produces the yyyy-MM-dd HH:mm:ss form that timeDiffText parses.
        Date nowDate = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(nowDate);
    }

    /**
     * Gets the difference between two date times
     *
     * @param lastTime date string format yyyy-MM-dd HH:mm:ss
     */
    public static String timeDiffText(String lastTime) {
        // Picks a text by the absolute distance between now and lastTime. Under 60 seconds gives a
        // fixed label, under 60 minutes the minute count, under 24 hours the hour count, one or
        // two days the day count, and more than two days the date itself.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf2= new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat sdf3= new SimpleDateFormat("MM/dd");
        Date last = null;
        long days = 0L;
        long years = 0;
        long hours = 0L;
        long minutes = 0L;
        long seconds = 0l;
        try {
            Date now = new Date();
            last = sdf.parse(lastTime);
            years= now.getYear();
            days = 0;
            hours = 0;
            long time1 = now.getTime();
            System.out.println("time1"+time1);
            long time2 = last.getTime();
            System.out.println("time2"+time2);
            long diff;
            if (time1 < time2) {
                diff = time2 - time1;
            } else {
                diff = time1 - time2;
            }
            System.out.println("diff"+diff);
            // Each unit truncates on its own: a difference of 90 minutes gives hours 1 and minutes
            // 90, so the hours branch returns "1" plus its label.
            days = diff / (1000 * 60 * 60 * 24);
            hours = diff / (1000 * 60 * 60);
            minutes = diff / (1000 * 60);
            seconds=diff/1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A parse failure leaves seconds at 0, so this branch returns before last, which is still
        // null, is read below.
        if(seconds<60){
          return  "\ufffd\u0578\ufffd";
        }
        if (minutes < 60) {
            return minutes + "\ufffd\ufffd\ufffd\ufffd\u01f0";
        }
        if (hours < 24) {
            return hours + "\u0421\u02b1\u01f0";
        } else {
            // More than two days shows the date, as "MM/dd" when lastTime falls in the current
            // year and "yyyy/MM/dd" otherwise. The 1900 offset of getYear is on both sides of the
            // compare, so it cancels. 50 hours gives days 2 and reaches the count text below.
            if(days>2) {

                if(years==last.getYear()){
                    return  sdf3.format(last);
                }else{
                return sdf2.format(last);}

            }
                return days + "\ufffd\ufffd\u01f0";


        }


    }



    /**
     * Split string with '-' as separator
     */
    public static String[] splitDash(String dateStr) {
        return dateStr.split("-");
    }

}
