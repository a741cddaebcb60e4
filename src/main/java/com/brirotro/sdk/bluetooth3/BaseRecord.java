package com.brirotro.sdk.bluetooth3;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of every record parsed from a device frame: the raw bytes, the record type, a time stamp in
 * epoch seconds with its readable form, and the id of the device it came from.
 */
public abstract class BaseRecord {

    public byte[] data;
    public int type;
    public String name;
    public long timestamp;
    public String broadcastId;
    public byte[] srcData;

    public byte[] getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void setInfo(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public void setSrcData(byte[] srcData) {
        this.srcData = srcData;
    }

    public static int unsignedByte(byte value) {
        return value & 0xFF;
    }

    public static int unsignedShort(short value) {
        return value & 0xFFFF;
    }

    /** Epoch seconds as local "yyyy-MM-dd HH:mm:ss". */
    public static String formatDateTime(long epochSeconds) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(epochSeconds * 1000L));
    }
}
