package com.brirotro.sdk.bluetooth3;

import java.util.Calendar;

/**
 * The phone's local time in the layouts the devices use, and device date fields back to epoch
 * seconds (local time zone).
 */
public final class CurrentTime {

    private CurrentTime() {
    }

    /** Two-byte big-endian year, then month, day, hour, minute, second. */
    public static byte[] currentBytesBig() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        return new byte[]{(byte) (year >> 8), (byte) year, (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    /** currentBytesBig followed by one zero byte. */
    public static byte[] currentBytesBigPadded() {
        byte[] big = currentBytesBig();
        byte[] padded = new byte[big.length + 1];
        System.arraycopy(big, 0, padded, 0, big.length);
        return padded;
    }

    /** Year less 2000, month, day, hour, minute, and the second only when withSeconds. */
    public static byte[] currentBytesCompact(boolean withSeconds) {
        Calendar c = Calendar.getInstance();
        byte[] out = new byte[withSeconds ? 6 : 5];
        out[0] = (byte) (c.get(Calendar.YEAR) - 2000);
        out[1] = (byte) (c.get(Calendar.MONTH) + 1);
        out[2] = (byte) c.get(Calendar.DAY_OF_MONTH);
        out[3] = (byte) c.get(Calendar.HOUR_OF_DAY);
        out[4] = (byte) c.get(Calendar.MINUTE);
        if (withSeconds) {
            out[5] = (byte) c.get(Calendar.SECOND);
        }
        return out;
    }

    public static long toEpochSeconds(int year, int month, int day, int hour, int minute) {
        return toEpochSecondsFull(year, month, day, hour, minute, 0);
    }

    public static long toEpochSecondsFull(int year, int month, int day, int hour, int minute, int second) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        return c.getTimeInMillis() / 1000L;
    }
}
