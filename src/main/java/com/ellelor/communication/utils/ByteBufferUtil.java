package com.ellelor.communication.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Byte array and id helpers of the iHealth protocols.
 */
public final class ByteBufferUtil {

    private ByteBufferUtil() {
    }

    public static String Bytes2HexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    /** Joins two arrays; a null one counts as empty. */
    public static byte[] BufferMerger(byte[] first, byte[] second) {
        byte[] a = first == null ? new byte[0] : first;
        byte[] b = second == null ? new byte[0] : second;
        byte[] merged = new byte[a.length + b.length];
        System.arraycopy(a, 0, merged, 0, a.length);
        System.arraycopy(b, 0, merged, a.length, b.length);
        return merged;
    }

    /** len bytes from start. */
    public static byte[] bufferCut(byte[] src, int start, int len) {
        byte[] cut = new byte[len];
        System.arraycopy(src, start, cut, 0, len);
        return cut;
    }

    /** The bytes from index start to index end, both included. */
    public static byte[] bytesCutt(int start, int end, byte[] data) {
        return bufferCut(data, start, end - start + 1);
    }

    /** The payload of a product protocol frame: from start, less the closing checksum byte. */
    public static byte[] bytesCuttForProductProtocol(int start, byte[] data) {
        return bufferCut(data, start, data.length - start - 1);
    }

    /** A device time "yyyy-MM-dd HH:mm:ss" in seconds since the epoch (0 when unreadable). */
    public static long String2TS(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime() / 1000;
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    /** The raw id of a blood pressure record, hashed by the caller. */
    public static String getBPDataID(String mac, String salt, long ts) {
        return mac + ts + salt;
    }

    /** The id of a glucose record. */
    public static String getBgDataId(String mac, long ts, int value) {
        return MD5.md5String(mac + ts + value);
    }

    /** This device's offset from UTC, in hours. */
    public static float getTimeZone() {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000f;
    }
}
