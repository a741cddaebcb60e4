/*
 * Converts Unix seconds to and from four big-endian bytes, and reports the default time zone's
 * offset either in milliseconds or as a GMT±HH:MM:SS string.
 */
package com.brirotro.sdk.utils;

import com.brirotro.sdk.common.utils.ByteUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {


    /**
     * Combines bs[0] to bs[3] big-endian, masking each shifted byte so its sign bit does not
     * spread into higher bits. The final mask reads the int as unsigned, so four 0xFF bytes give
     * 4294967295, not -1. Needs at least four bytes.
     */
    public static long bytes2Time(byte... bs) {
        int s = (bs[0] << 24 & 0xff000000) |
                (bs[1] << 16 & 0x00ff0000) |
                (bs[2] << 8  & 0x0000ff00) |
                (bs[3] << 0  & 0x000000ff);

        return s & 0xFFFFFFFFL;
    }

    public static long getCurrentOffset() {
        TimeZone timeZone = TimeZone.getDefault();
        // In milliseconds, including any daylight saving in effect at the current instant.
        return timeZone.getOffset(System.currentTimeMillis());
    }

    public static long getGMTTimeMillisSenconds() {
        TimeZone  tz =TimeZone.getTimeZone("GMT");
        Calendar ca =new GregorianCalendar(tz);
        // Epoch milliseconds do not depend on the zone, so this matches System.currentTimeMillis()
        // at the call.
        return ca.getTimeInMillis();
    }


    public static String getTimeZone(Long time){
        StringBuilder sb = new StringBuilder();
        TimeZone tz = TimeZone.getDefault();
        // Example: 19800000 ms is 19800 s, giving 0 seconds, 30 minutes and 5 hours, formatted as
        // "GMT+05:30:00". A null time throws on unboxing.
        int offset =  tz.getOffset(time);
        char sign = '+';
        if (offset < 0){
            sign = '-';
            offset = -offset;
        }
        long num = offset /1000;
        long seconds = num % 60;
        num /= 60;
        long minutes = num %60;
        num /= 60;
        long hours = num %24;

        // Locale.US keeps ASCII digits whatever the default locale.
        DecimalFormat df = new DecimalFormat("00", new DecimalFormatSymbols(Locale.US));
        String formattedSeconds = df.format(seconds);
        String formattedMinutes = df.format(minutes);
        String formattedHours = df.format(hours);


        sb.append("GMT");
        sb.append(sign);
        sb.append(formattedHours);
        sb.append(":");
        sb.append(formattedMinutes);
        sb.append(":");
        sb.append(formattedSeconds);

        return sb.toString();
    }

    public static void main(String[] args) {

        int seconds = (int)(Calendar.getInstance().getTimeInMillis()/1000);
        System.out.println("seconds = " + seconds);
        byte[] bytes = time2Bytes(seconds);
        System.out.println("bytes = " + ByteUtils.byteToString(bytes));
    }

    /**
     * Writes the low byte last, big-endian, the inverse of bytes2Time for non-negative values: 258
     * gives {0, 0, 1, 2}.
     */
    public static byte[] time2Bytes(int seconds) {
        byte[] bs = new byte[4];
        int temp = seconds;
        for (int i = bs.length -1; i >=0; i--) {
            bs[i] = (byte) (temp & 0xFF);
            temp >>= 8;
        }

        return bs;
    }

}
