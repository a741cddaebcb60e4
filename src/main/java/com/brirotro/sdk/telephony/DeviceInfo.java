package com.brirotro.sdk.telephony;

/**
 * Holds the serial of this handset once the telephony service has reported it.
 */
public final class DeviceInfo {

    private static volatile String serial = "";

    private DeviceInfo() {
    }

    public static void setSerial(String value) {
        serial = value;
    }

    /** The serial reported last, or an empty string before any report. */
    public static String getSerial() {
        return serial;
    }

    public static String getTag() {
        return DeviceInfo.class.getSimpleName();
    }
}
