/*
 * Static helpers for an Android app that build, convert, shift and compare date strings in
 * "yyyy-MM-dd", "yyyyMMdd" and "yyyyMM" forms, using SimpleDateFormat and Calendar in the default
 * time zone and locale. Timestamps are packed into, and unpacked from, four base-256 digits (least
 * significant first) counting seconds since local midnight of 2000-01-01. Decimals and
 * temperatures are rounded to two places, and EditText/TextView fields get input limits or
 * two-decimal text. Every formatter is created fresh inside each call. The only shared state is
 * FLAG_START and FLAG_END, which toDateTimeBound compares against.
 */
package com.brirotro.sdk.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SimpleDateFormat")
public class HomeUtil {


    public static final String TAG = "HomeUtil";

    /**
     * toDateTimeBound compares only against FLAG_START, so any other flag, FLAG_END included,
     * gives the end of the day; neither field is final, so reassigning one changes that test.
     */
    public static int FLAG_START = 1;
    public static int FLAG_END = 2;



    /**
     * Formats in the default time zone, so one instant can give different days on devices set to
     * different zones.
     */
    public static String formatDate(Date date){
        String result = "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        result = format.format(date);
        return result;
    }

    /**
     * yyyy-MM-dd
     */
    public static String addYears(Calendar calendar,int amount){
        // Mutates the caller's Calendar before formatting, so the caller sees the shifted date
        // afterwards; Calendar.add clamps the day, e.g. 2024-02-29 plus one year gives 2025-02-28.
        calendar.add(Calendar.YEAR, amount);
        String result = "";
        Date date = calendar.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        result = format.format(date);
        return result;
    }


    /**
     * Gives two base-256 digits, low first: 1000 gives [232, 3]. Each entry stays within 0..255
     * only for 0..65535; 70000 gives [112, 273].
     */
    public static int[] splitShort(int x) {
        int[] result = new int[2];
        int high = x / 256;
        int low = x - high * 256;
        result[0] = low;
        result[1] = high;
        return result;
    }




    /**
     * SimpleDateFormat is lenient by default, and Calendar carries overflow into month and year:
     * 2024-01-30 plus 3 gives 2024-02-02, and a negative amount goes backwards.
     */
    public static String addDays(String date, int amount) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date parsedDate = null;
        try {
            parsedDate = format.parse(date);
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        final Calendar calendar = Calendar.getInstance();
        calendar.setTime(parsedDate);
        calendar.add(Calendar.DAY_OF_MONTH, amount);

        date = format.format(calendar.getTime());

        return date;
    }

    public static String getString(Context context, int resid) {
        return context.getResources().getString(resid);
    }


    /**
     * month is the zero-based Calendar month (0 is January); the result runs from 1 for Sunday to
     * 7 for Saturday; the time of day comes from now and does not affect the answer.
     */
    public static int getFirstWeekdayOfMonth(int year ,int month){
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH,  month);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }


    /**
     * warning: sunday is 0
     * @param month(count from 0)
     */
    public static int getWeekdayIndex(int year ,int month , int day) {
        Calendar calendar = Calendar.getInstance();
        // month is zero-based; subtracting 1 maps Calendar's 1..7 to 0..6, e.g. 2024, 0, 1 (a
        // Monday) gives DAY_OF_WEEK 2 and returns 1.
        calendar.set(year,month,day);
        return calendar.get(Calendar.DAY_OF_WEEK)-1;
    }

    /**
     * 获取当前月第一天是星期几。从1开始（周日为1）。
     * @param time
     */
    public static int getWeekdayOfMonthStart(long time){
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Moving to day 1 keeps the year and month that the given millis fall in, in the default
        // time zone.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }


    @SuppressLint("SimpleDateFormat")
    public static String[] getAdjacentMonths(String yyyyMM){

        // Expects at least six characters, with a four-digit year and a month counted from 1.
        String year = yyyyMM.substring(0, 4);
        String month = yyyyMM.substring(4,6);
        String[] results = new String[3];


        Calendar calendar = Calendar.getInstance();
        // Setting day 1 before changing the month stops a current day such as the 31st from
        // spilling into the following month, e.g. "202402" resolving to early March.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR,Integer.parseInt(year));
        calendar.set(Calendar.MONTH,Integer.parseInt(month)-1);


        // Steps back one month; the year rolls as needed, so "202401" gives "202312".
        calendar.add(Calendar.MONTH,-1);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
        results[0] = format.format(calendar.getTime());

        // The middle entry is the input string itself, not reformatted.
        results[1] = yyyyMM;

        // Plus two because the calendar now sits on the previous month, so "202401" gives "202402"
        // here.
        calendar.add(Calendar.MONTH,2);
        results[2] = format.format(calendar.getTime());

        return results;
    }

    /**
     * Removes every character outside 0-9: "a1-2b3" gives "123"; null gives "".
     */
    public static String stripNonDigits(String s){
        if (s == null) return "";
        String regEx="[^0-9]";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(s);
        return m.replaceAll("").trim();
    }


    /**
     * 传入的数组从小到大排序
     * @param dates yyyy-MM-dd
     */
    public static int[] getDayDiffs(String[] dates) {
        // Each entry is the day count from dates[i] to dates[i+1] minus 13, so ["2024-01-01",
        // "2024-01-15"] gives [1]; fewer than two dates returns null.
        if ( dates.length > 1 ) {
            int[] ints = new int[dates.length-1];

            for(int i = 0 ; i < dates.length-1 ; i++) {
                ints[i] = HomeUtil.daysBetweenDashed(dates[i+1], dates[i]) - 13;
            }
            return ints;
        }
        return null;
    }


    /**
     * yyyyMMdd to "yyyy-MM-dd HH:mm:ss" at the start or the end of that day
     * @param yyyyMMdd
     * @param flag FLAG_START for 00:00:00, otherwise 23:59:59
     */
    public static String toDateTimeBound(String yyyyMMdd,  int  flag) {
            // Input must be eight characters, "yyyyMMdd": "20240105" with FLAG_START gives
            // "2024-01-05 00:00:00".
            yyyyMMdd = toDashedDate(yyyyMMdd);
            String s ;
            if ( flag == FLAG_START) {
                s = yyyyMMdd+" 00:00:00";
            }else {
                s = yyyyMMdd+" 23:59:59";
            }
            return s;
    }




    /**
     * Counts seconds from local midnight of 2000-01-01 to now and splits them into four base-256
     * digits, least significant first, the layout bytesToDateTime reads back.
     */
    public static int[] toBytesSince2000() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        Long time = null;
        try {
            time =date.getTime() - format.parse("2000-01-01 00:00:00").getTime();
        } catch( Exception e ) {
            e.printStackTrace();
        }


        // Truncates to whole seconds; an int holds at most 2^31-1 seconds, about 68 years after
        // the base.
        int seconds = (int) (time/1000);
        // Worked case: 1,000,000 seconds gives high 0, high2 15 (remainder 16960), high3 66 and
        // low 64, so the result is [64, 66, 15, 0].
        int high = seconds/(256*256*256);
        int result = seconds - 256*256*256*high;

        int high2 = result/(256*256);
        result = result - 256*256*high2;
        int high3 = result/(256);
        result = result - 256 * high3;
        int low = result;
        int[] results = new int[4];
        results[0] = low;
        results[1] = high3;
        results[2] = high2;
        results[3] = high;

        return results;

    }

    /**
     * Calendar months start at 0, hence +1; the year is not padded, so 5 January 2024 gives
     * "20240105".
     */
    public static String getTodayCompact(){
        Calendar calendar = Calendar.getInstance();
        return "" + calendar.get(Calendar.YEAR) + padTwoDigits(calendar.get(Calendar.MONTH)+1) + padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH));
    }

    public static String getTomorrowCompact(){
        Calendar calendar = Calendar.getInstance();
        // Adding a day rolls over month and year ends, so 31 December gives 1 January of the next
        // year.
        calendar.add( Calendar.DAY_OF_MONTH,1 );
        return "" + calendar.get(Calendar.YEAR) + padTwoDigits(calendar.get(Calendar.MONTH)+1) + padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH));

    }

    /**
     * monthOfYear is counted from 1; padTwoDigits pads single digits only, so 2024, 1, 5 gives
     * "2024-01-05".
     */
    public static String formatYmd(int year, int monthOfYear, int dayOfMonth){
        return year+"-"+padTwoDigits(monthOfYear)+"-"+padTwoDigits(dayOfMonth);
    }

    public static String formatYmdCompact(int year, int monthOfYear, int dayOfMonth){
        return year+""+padTwoDigits(monthOfYear)+padTwoDigits(dayOfMonth);
    }


    /**
     * @param month count from 1
     */
    public static int getDaysInMonth(int year, int month){
        // A month outside 1..12 returns 0.
        int result = 0;
        if ( month >12 || month < 1) {
            return result;
        }
        int[] days = new int[]{31, 28 , 31 ,30 ,31,30, 31, 31, 30, 31,30, 31};

        // Gregorian leap rule: February has 29 days in 2024 and 2000 and 28 in 1900.
        if (((year%4==0 && year%100 !=0) || year% 400 == 0) && (month==2)) {
            result = days[month-1];
            result++;
        }else {
            result = days[month-1];
        }

        return result;

    }

    /**
     * True only when the birthday falls strictly between the dates 50 and 12 years before today,
     * so someone born exactly 12 years ago today gets false. An unparseable birthday leaves all
     * three Dates at about the same instant, with tooOld created last, so the result is false.
     */
    public static boolean isValidBirthday(String birthday) {
        boolean result = true;

        // Each bound gets its own Calendar because addYears shifts the one it receives.
        String minData = addYears(Calendar.getInstance() ,-50);
        String maxDate = addYears(Calendar.getInstance() ,-12);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        Date birth = new Date();
        Date tooYoung = new Date();
        Date tooOld = new Date();

        try {
            birth = format.parse(birthday);
            tooOld = format.parse(minData);
            tooYoung = format.parse(maxDate);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        result = tooOld.before(birth) && birth.before(tooYoung);

        return result;
    }



    public static void restrictDecimalInput(final EditText editText) {

        // Runs on every text change; setText fires this watcher again on the new text, and the
        // reassigned s carries each fix into the checks that follow.
        editText.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                /*
                删除.后面超过2位后的数据
                 */
                if (s.toString().contains(".")) {
                    // More than two digits after the point are cut off: "3.456" becomes "3.45",
                    // with the caret at the end.
                    if (s.length() - 1 - s.toString().indexOf(".") > 2) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".")+ 3);
                        editText.setText(s);
                        editText.setSelection(s.length());
                    }
                }

                /*
                  如果第一个字符是.则前面加上0
                 */
                if (s.toString().trim().substring(0).equals(".")) {
                    // Only when the whole trimmed text is "." does it become "0.", with the caret
                    // after the point.
                    s = "0"+s;
                    editText.setText(s);
                    editText.setSelection(2);
                }

                /*
                 删除如果是0
                  */
                if (s.toString().startsWith("0")
                        && s.toString().trim().length() > 1) {
                    // A leading zero followed by anything but a point collapses to "0": "05"
                    // becomes "0", while "0.5" is kept.
                    if (!s.toString().substring(1, 2).equals(".")) {
                        editText.setText(s.subSequence(0, 1));
                        editText.setSelection(1);
                        return;
                    }
                }
            }
        });
    }

    /**
     * Reads exactly the first six entries and joins the indexes that are true with commas: [T, F,
     * T, F, F, T] gives "0,2,5", and none true gives ""; parseSelectedIndexes reads this form
     * back.
     */
    public static String joinSelectedIndexes(boolean[] booleans) {
        boolean isOnlyNum = true;
        String log = "";
        for (int i = 0; i < 6; i++) {
            if (booleans[i]) {
                if (isOnlyNum) {
                    log += i;
                    isOnlyNum = false;
                } else {
                    log += ("," + i);
                }
            }

        }
        return log;
    }

    public static String bytesToDateTime(int[] bytes){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Signed bytes such as -1 become 0..255 (255), and the caller's array is overwritten with
        // these values.
        for (int i = 0; i < bytes.length; i++) {
            int item = bytes[i];
            if (item < 0 ) {
                item += 256;
            }
            bytes[i] = item;
        }

        // Little-endian reassembly of the toBytesSince2000 layout: [64, 66, 15, 0] gives 1,000,000
        // seconds.
        int seconds = bytes[0] + bytes[1] * 256 + bytes[2] * 256 * 256 + bytes[3] * 256 * 256 * 256;
        Long startMillis = null;
        try {
            Date start = format.parse("2000-01-01 00:00:00");
            startMillis = start.getTime();
        } catch( Exception e  ) {
            e.printStackTrace();
        }
        // The 1000L keeps the multiplication in long; 1,000,000 seconds after local midnight of
        // 2000-01-01 gives "2000-01-12 13:46:40".
        long millis = startMillis + seconds * 1000L;
        Date date = new Date(millis);
        return format.format(date);
    }





    /**
     * 转义：前两位与最后一位之间的每个0xAA字节重复一次
     *
     * @param list
     */
    public static byte[] removeEscapeBytes(List<Byte> list) {
        // Copies the list into an array with each 0xAA byte between index 2 and size-2 written
        // twice, while the first two bytes and the last byte are copied once: [AA, 01, AA, 02, AA]
        // gives [AA, 01, AA, AA, 02, AA]. An empty list returns null.
        if (list.size() > 0) {// have objects
            List<Byte> tmpList = new ArrayList<>();
            int size = list.size();

            //保留前两位
            tmpList.add(list.get(0));
            tmpList.add(list.get(1));

            for (int i = 2; i < size-1; i++) {
                byte b = list.get(i);
                if (b == (byte)0xaa) {
                    tmpList.add(list.get(i));
                    tmpList.add(list.get(i));
                }else {
                    tmpList.add(list.get(i));
                }

            }
            //保留最后一位
            tmpList.add(list.get(size-1));

            byte[] bytes = new byte[tmpList.size()];
            for (int i = 0, j = tmpList.size(); i < j; i++) {
                bytes[i] = tmpList.get(i);
            }
            return bytes;
        }
        return null;
    }



    /**
     * Slices by position without checks, so the input needs at least ten characters: "2024-01-05"
     * gives "20240105".
     */
    public static String compactDate(String date){
        /*
        date is yyyy-MM-dd
         */
        return date.substring(0, 4) + date.substring(5,7) + date.substring(8,10);
    }


    public static float celsiusToFahrenheit(float c) {
        // 36.6 gives 9 * 36.6 / 5 + 32 = 97.88 after rounding to two places.
        return roundTwoDecimals( 9 * c /5 + 32);
    }

    /**
     * A strict comparison: equal times give false, and a parse failure leaves diff at 0, which
     * also gives false.
     */
    public static boolean isDateTimeBefore( String date1,String date2 ) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Long diff = 0L;
        try {
            Date time1 = format.parse(date1);
            Date time2 = format.parse(date2);
            diff = time1.getTime() - time2.getTime();
        } catch( ParseException e ) {
            e.printStackTrace();
        }

        return diff < 0 ;

    }

    /**
     * Returns the first date minus the second in days, so "20240110", "20240101" gives 9; a parse
     * failure gives 0.
     */
    public static int daysBetweenCompact(String compactDate1 , String compactDate2){
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");

        Long time1 = 0L;

        try {
            time1 =  format.parse(compactDate1).getTime()-format.parse(compactDate2).getTime() ;
        } catch( ParseException e ) {
            e.printStackTrace();
        }

        // Rounding to the nearest day absorbs 23- or 25-hour days caused by daylight-saving
        // changes in the default zone.
        long between_days=Math.round((time1)/(1000d*60*60*24));


        return (int) between_days;
    }

    //yyyy-MM-dd,yyyyMMdd
    public static int daysFromDashToCompact(String dateFormat1 , String dateFormat2){
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");

        Long time1 = 0L;

        try {
            time1 =  format.parse(dateFormat2).getTime()-format2.parse(dateFormat1).getTime() ;
        } catch( ParseException e ) {
            e.printStackTrace();
        }

        long between_days=Math.round((time1)/(1000d*60*60*24));

        return (int) between_days;
    }

    //yyyyMMdd,yyyy-MM-dd
    public static int daysFromCompactToDash(String compact , String dateFormat2){
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");

        Long time1 = 0L;

        try {
            time1 =  format.parse(compact).getTime()-format2.parse(dateFormat2).getTime() ;
        } catch( ParseException e ) {
            e.printStackTrace();
        }

        long between_days=Math.round((time1)/(1000d*60*60*24));

        return (int) between_days;
    }

    /**
     * Both arguments are compact; the result is the first minus the second, in days.
     */
    public static int daysBetweenCompactFormats(String compactDate1 , String compactDate2){
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        SimpleDateFormat format2 = new SimpleDateFormat("yyyyMMdd");

        Long time1 = 0L;

        try {
            time1 =  format.parse(compactDate1).getTime()-format2.parse(compactDate2).getTime() ;
        } catch( ParseException e ) {
            e.printStackTrace();
        }

        long between_days=Math.round((time1)/(1000d*60*60*24));

        return (int) between_days;
    }

    /**
     * Both arguments are dashed; the result is the first minus the second, and getDayDiffs passes
     * the later date first.
     */
    public static int daysBetweenDashed(String dateFormat1 , String dateFormat2){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");

        Long time1 = 0L;

        try {
            time1 =  format.parse(dateFormat1).getTime()-format2.parse(dateFormat2).getTime() ;
        } catch( ParseException e ) {
            e.printStackTrace();
        }

        long between_days=Math.round((time1)/(1000d*60*60*24));

        return (int) between_days;
    }


    /**
     * Whole seconds since local midnight of 2000-01-01, minus offset, cast to int.
     */
    public static int secondsSince2000Offset(int offset){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Date now = new Date();

        Long elapsedMillis = null;
        try {
            Date start = format.parse("2000-01-01 00:00:00");
            elapsedMillis = now.getTime()-start.getTime();


        } catch( Exception e )
        {
            e.printStackTrace();
        }
        return (int) (elapsedMillis/1000-offset);

    }




    public static float fahrenheitToCelsius(float f){
        // Rounding hides float error: 98.6 can compute as 36.99999… and comes back as 37.0.
        return roundTwoDecimals( (f-32)*5/9 );
    }


    /**
     * Slices by position without checks, so the input needs at least eight characters: "20240105"
     * gives "2024-01-05".
     */
    public static String toDashedDate(String yyyyMMdd) {
        String yyyy = yyyyMMdd.substring(0,4);
        String MM = yyyyMMdd.substring(4,6);
        String dd = yyyyMMdd.substring(6,8);

        return yyyy+"-"+MM+"-"+dd;

    }


    /**
     * @param date1 yyyy-MM-dd
     * @param date2 yyyy-MM-dd
     */
    public static boolean isNotBefore(String date1, String date2) {
        boolean result = true;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Date data1 = new Date();
        Date data2 = new Date();
        try {
            data1 = format.parse(date1);
            data2 = format.parse(date2);
        } catch( ParseException e) {
            e.printStackTrace();
        }
        // True when date1 is the same day as date2 or later.
        result = !data1.before(data2);

        return result;
    }

    /**
     * @param days           period of days
     * @param beginDate1     yyyy-MM-dd
     * @param endDate2_7days yyyyMMdd
     */
    public static boolean isDayCountMatch(int days, String beginDate1, String endDate2_7days) {

        // Treats the range as inclusive: with days 7, a begin of "2024-01-01" and an end of
        // "20240107", the difference is 6, which equals 7 - 1, so the result is true.
        boolean result;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat format2 = new SimpleDateFormat("yyyyMMdd");

        Long time1 = 0L;

        try {
            time1 = format2.parse(endDate2_7days).getTime() - format.parse(beginDate1).getTime();
        } catch( ParseException e ) {
            e.printStackTrace();
        }

        long between_days = Math.round((time1) / (1000d * 60 * 60 * 24));
        result = (int) between_days == days - 1;

        return result;
    }

    public static boolean isFutureDate(Context context, int year, int month, int day) {
        // month is counted from 1; the time of day comes from this first getInstance, which is
        // taken before the second, so today gives false and tomorrow gives true.
        Calendar calendar = Calendar.getInstance();
        calendar.set( Calendar.YEAR, year );
        calendar.set( Calendar.MONTH, month - 1 );
        calendar.set( Calendar.DAY_OF_MONTH, day );
        return calendar.getTimeInMillis() > Calendar.getInstance().getTimeInMillis();
    }

    public static String formatTwoDecimals(float f) {
        // DecimalFormat uses the default locale's separator, so "3,14" in a comma locale becomes
        // "3.14"; the pattern has no grouping, so the only comma is the decimal one.
        java.text.DecimalFormat df = new java.text.DecimalFormat("0.00");//设置保留位数
        String result = "" + df.format(f);
        result = result.replace(",", ".");
        return result;
    }

    public static void setEditTextDecimal(EditText editText, float f) {
        // Same two-decimal, point-separated text as formatTwoDecimals, written into the field.
        java.text.DecimalFormat df = new java.text.DecimalFormat("0.00");//设置保留位数
        String result = "" + df.format(f);
        result = result.replace(",", ".");
        editText.setText(result);
    }


    public static void setTextViewDecimal(TextView editText, float f) {
        // Same two-decimal, point-separated text as formatTwoDecimals, written into the view.
        java.text.DecimalFormat df = new java.text.DecimalFormat("0.00");//设置保留位数
        String result = "" + df.format(f);
        result = result.replace(",", ".");
        editText.setText(result);
    }

    public static boolean[] parseSelectedIndexes(String logs) {
        boolean[] booleans = new boolean[6];
        booleans[0] = false;
        booleans[1] = false;
        booleans[2] = false;
        booleans[3] = false;
        booleans[4] = false;
        booleans[5] = false;

        // null, "" and the literal "null" all give six false entries.
        if (logs == null || logs.equals("") || logs.equals("null")) {
            return booleans;
        }

        // "0,2,5" sets entries 0, 2 and 5; any index above 5 sets entry 5; the first token that
        // fails to parse or index ends the loop, and the entries set before it remain.
        String[] indexes = logs.split(",");
        try {
            for (String index : indexes) {
                int position = Integer.parseInt(index);
                if (position > 5) position = 5;
                booleans[position] = true;
            }
        } catch( Exception ignored ) {

        }
        return booleans;

    }

    public static String padTwoDigits(int num) {
        // 7 gives "07" and 12 gives "12".
        if (num > 9) {
            return num + "";
        }else {
            return "0"+num;
        }
    }

    public static float roundTwoDecimals(float f) {
        // BigDecimal takes the float's exact binary value, rounds half up to two places and
        // converts back to float, so 97.876 gives 97.88.
        BigDecimal b = new BigDecimal(f);
        return (float) b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static int dpToPx(Context context,float dp){
        // Scales by screen density and adds 0.5 so the int cast rounds non-negative values: 11 dp
        // at density 1.5 is 16.5 + 0.5, which gives 17.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String[] getDateRange(String startYyyyMmDd,int period){
        // Gives period consecutive "yyyyMMdd" days starting at the dashed start: "2024-01-30", 3
        // gives 20240130, 20240131, 20240201. An unparseable start begins from today, and period 0
        // gives an empty array.
        String[] dateArray = new String[period];
        Date date1 = new Date();
        DateFormat df = new SimpleDateFormat( "yyyy-MM-dd" );

        try {
            date1 = df.parse(startYyyyMmDd);
        } catch( ParseException e ) {
            e.printStackTrace();
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date1);
        for (int i = 0; i < period; i++) {
            dateArray[i] = "" + calendar.get(Calendar.YEAR) + padTwoDigits(calendar.get(Calendar.MONTH)+1) + padTwoDigits(calendar.get(Calendar.DAY_OF_MONTH)) ;
            calendar.add( Calendar.DATE,1 );
        }
        return dateArray;
    }

    /**
     * Reads the Calendar's time without changing it and formats it as "yyyy-MM-dd" in the default
     * zone.
     */
    public static String formatCalendarDate(Calendar calendar){
        String result = "";
        Date date = calendar.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        result = format.format(date);
        return result;
    }






}
