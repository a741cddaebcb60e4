package com.brirotro.sdk.health3;

/**
 * The watch's clock, as it is set (week counted from 0) and as it reports it to the
 * DeviceEventCallbacks listeners.
 */
public class DeviceTime {
    public int year;
    public int month;
    public int day;
    public int hour;
    public int minute;
    public int second;
    public int week;
}
