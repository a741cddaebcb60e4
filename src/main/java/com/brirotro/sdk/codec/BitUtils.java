package com.brirotro.sdk.codec;

import java.util.Calendar;
import java.util.Date;

/**
 * Bit helpers of the frame decoders.
 */
public class BitUtils {

    /** Two bytes, high byte first, as an unsigned 16-bit value. */
    public static int bytesToInt(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    /** The checksum a command or status frame should carry: the sum of all bytes but the last two. */
    public static int computeChecksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < frame.length - 2; i++) {
            sum += frame[i] & 0xFF;
        }
        return sum;
    }

    /** The checksum the frame carries: its last two bytes, high byte first. */
    public static int readChecksum(byte[] frame) {
        return bytesToInt(frame[frame.length - 2], frame[frame.length - 1]);
    }

    /** Two bytes, high byte first, as a signed 16-bit sample. */
    public static int toShort(byte high, byte low) {
        return (short) bytesToInt(high, low);
    }

    /**
     * The patch clock of a header frame: year since 2000, month 1-12, day, hour, minute, second,
     * in local time; null when the bytes are not a date.
     */
    public static Date parseTime(byte[] time) {
        if (time == null || time.length < 6 || time[1] < 1 || time[1] > 12 || time[2] < 1) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2000 + (time[0] & 0xFF), time[1] - 1, time[2], time[3], time[4], time[5]);
        return calendar.getTime();
    }

    /** Whether a frame of the mode streams is whole: the 20 bytes that one BLE notification holds. */
    public static boolean isValid(byte[] frame) {
        return frame != null && frame.length == 20;
    }

    public static boolean isChecksumValid(byte[] frame) {
        return frame.length > 2 && computeChecksum(frame) == readChecksum(frame);
    }
}
