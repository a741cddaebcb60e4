/*
 * Describes an alternating scan pattern: when enable is true, scanning runs for scanTime
 * milliseconds and then pauses for pausesTime, both ten seconds by default, with an optional
 * paired device attached.
 */
package com.brirotro.sdk.bluetooth3;

import com.pridevan.plugin.ble.data.BTDeviceInfo;

/**
 * 扫描间隔
 *
 */
public class ScanIntervalConfig extends TimeoutConstants {
    public boolean enable; // 是否开启扫描间隔 默认不开启
    /**
     * In milliseconds: 1000 * 10 gives 10000, ten seconds.
     */
    public long scanTime = 1000 * 10; //扫描时间, 默认十秒
    public long pausesTime = 1000 * 10; //暂停的时间, 默认十秒
    public BTDeviceInfo pairDevice;

    public ScanIntervalConfig() {
    }

    /**
     * Returns null when no paired device is set, otherwise that device's broadcast ID; toString
     * uses this so it can print without touching a null device.
     */
    public final String getPairDeviceAddress() {
        String address = null;
        if (null != pairDevice) {
            address = pairDevice.getBroadcastId();
        }
        return address;
    }

    public BTDeviceInfo getPairDevice() {
        return pairDevice;
    }

    /**
     * Leaves scanTime and pausesTime at their ten second defaults.
     */
    public ScanIntervalConfig(boolean enable) {
        this.enable = enable;
    }

    public void setPausesTime(long pausesTime) {
        this.pausesTime = pausesTime;
    }

    public void setScanTime(long scanTime) {
        this.scanTime = scanTime;
    }

    public void setPairDevice(BTDeviceInfo pairDevice) {
        this.pairDevice = pairDevice;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        return "LSScanIntervalConfig{" +
                "enable=" + enable +
                ", scanTime=" + scanTime +
                ", pausesTime=" + pausesTime +
                ", pairDevice=" + getPairDeviceAddress() +
                '}';
    }

    public long getPausesTime() {
        return pausesTime;
    }

    public long getScanTime() {
        return scanTime;
    }

    public boolean isEnable() {
        return enable;
    }
}
