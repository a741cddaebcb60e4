/*
 * Holds one temperature reading from a patch along with its serial, firmware, battery, MAC, RSSI
 * and frame status, as a mutable bean with public fields. The constructor takes only the serial,
 * raw temperature and battery, stamps the current time, marks the frame REALTIME and fills the
 * Copy mirrors. After that, only setSN, setRawTemperature, setDisplayTemperature, setPatchFW,
 * setMacAddress and setTemperatureStatus update a mirror alongside its primary field. Unlike
 * CacheTempData, RSSI is stored as given whatever the frame status.
 */
package com.brirotro.model;

import com.brirotro.vdireader.VDIType;

import java.io.Serializable;

public class TemperatureInfo implements Serializable {
    public static final  long serialVersionUID = 5890538838256783820L;

    /**
     * V-Patch serial number
     */
    public   String deviceSN;
    public  String deviceName;
    /**
     * Fixed by the constructor to its own label; only setDeviceType changes it.
     */
    public  String deviceType;
    /**
     * Final temperature calculated by SDK
     */
    public  float displayTemp;
    /**
     * V-Patch FW Version
     */
    public   String fw;
    /**
     * V-Patch battery level
     */
    public   int battery;
    /**
     * Mac address by Android System
     */
    public   String deviceId;
    /**
     * V-Patch RSSI
     */
    public   int rssi;
    /**
     * Raw temperature data by calling API
     */
    public    float rawTemp;
    /**
     * Timestamp of reading the temperature
     */
    public   long recordTime;
    /**
     * Set to REALTIME by the constructor; this class has no frameStatusCopy, so setFlashFrame
     * changes nothing else.
     */
    public  VDIType.FRAME_STATUS flashFrame;
    /**
     * Mirrors of the primary fields, updated by the constructor and some setters
     */
    public String serialNumberCopy;

    /**
     * Left null by the constructor, as is temperatureStatusCopy, until setTemperatureStatus sets
     * both.
     */
    public  VDIType.TEMPERATURE_STATUS temperatureStatus;
    public float rawTempCopy;
    public float displayTempCopy;
    public  String patchFwCopy;
    public  VDIType.TEMPERATURE_STATUS temperatureStatusCopy;
    public  String macCopy;


    /**
     * displayTemp, fw, deviceId and rssi are not parameters and keep their defaults (0.0f, null,
     * null, 0).
     */
    public TemperatureInfo(final String SN, final float rawTemp, final int battery) {
        this.deviceSN = SN;
        this.deviceName = SN;
        this.deviceType = "Gen 1.0(VV200)";
        this.rawTemp = rawTemp;
        this.battery = battery;
        // Taken from the system clock in milliseconds when the object is built; setRecordTime
        // overwrites it.
        this.recordTime = System.currentTimeMillis();
        this.flashFrame = VDIType.FRAME_STATUS.REALTIME;

        // These mirrors copy fields that are still unassigned at this point, so displayTempCopy is
        // 0.0f and patchFwCopy, temperatureStatusCopy and macCopy are null. Only serialNumberCopy
        // and rawTempCopy receive caller values, and there is no tempTimeCopy in this class.
        this.serialNumberCopy = SN;
        this.displayTempCopy = displayTemp;
        this.rawTempCopy = rawTemp;
        this.patchFwCopy = fw;
        this.temperatureStatusCopy = temperatureStatus;
        this.macCopy = deviceId;
    }

    public String getSN() {
        return deviceSN;
    }

    /**
     * Updates deviceName and serialNumberCopy as well; setDeviceSN changes deviceSN only.
     */
    public void setSN(String SN) {
        this.deviceSN = SN;
        this.deviceName = SN;
        this.serialNumberCopy = SN;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceSN() {
        return deviceSN;
    }

    public void setDeviceSN(String deviceSN) {
        this.deviceSN = deviceSN;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public float getRawTemp() {
        return rawTemp;
    }

    public void setRawTemp(float rawTemp) {
        this.rawTemp = rawTemp;
    }

    public float getRawTemperature() {
        return rawTemp;
    }

    /**
     * Unlike setRawTemp, also writes rawTempCopy.
     */
    public void setRawTemperature(float rawTemp) {
        this.rawTemp = rawTemp;
        this.rawTempCopy = rawTemp;
    }

    public float getDisplayTemp() {
        return displayTemp;
    }

    public void setDisplayTemp(float displayTemp) {
        this.displayTemp = displayTemp;
    }

    /**
     * @deprecated Same value as {@link #getDisplayTemperature()}.
     */
    @Deprecated
    public float getFinalTemperature() {
        return displayTemp;
    }

    /**
     * @deprecated Same as {@link #setDisplayTemp(float)}.
     */
    @Deprecated
    public void setFinalTemperature(float finalTemperature) {
        this.displayTemp = finalTemperature;
    }

    public float getDisplayTemperature() {
        return displayTemp;
    }

    /**
     * Only this display setter also writes displayTempCopy; setDisplayTemp and setFinalTemperature
     * do not.
     */
    public void setDisplayTemperature(float displayTemp) {
        this.displayTemp = displayTemp;
        this.displayTempCopy = displayTemp;
    }

    public int getRSSI() {
        return rssi;
    }

    /**
     * Stores the value as given even when flashFrame is HISTORY; setRssi does the same.
     */
    public void setRSSI(int RSSI) {
        this.rssi = RSSI;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getFw() {
        return fw;
    }

    public void setFw(String fw) {
        this.fw = fw;
    }

    public String getPatchFW() {
        return fw;
    }

    /**
     * Unlike setFw, also writes patchFwCopy.
     */
    public void setPatchFW(String patchFW) {
        this.fw = patchFW;
        this.patchFwCopy = patchFW;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getPatchBatteryLevel() {
        return battery;
    }

    /**
     * Same field as setBattery; battery has no mirror field here.
     */
    public void setPatchBatteryLevel(int patchBatteryLevel) {
        this.battery = patchBatteryLevel;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getMacAddress() {
        return deviceId;
    }

    /**
     * Writes deviceId, which getMacAddress returns, plus macCopy; setDeviceId does not touch
     * macCopy.
     */
    public void setMacAddress(String macAddress) {
        this.deviceId = macAddress;
        this.macCopy = macAddress;
    }

    public long getRecordTime() {
        return recordTime;
    }

    /**
     * This class has no mirror for recordTime, so nothing else changes.
     */
    public void setRecordTime(long recordTime) {
        this.recordTime = recordTime;
    }

    public VDIType.FRAME_STATUS getFlashFrame() {
        return flashFrame;
    }

    public void setFlashFrame(VDIType.FRAME_STATUS flashFrame) {
        this.flashFrame = flashFrame;
    }

    public VDIType.TEMPERATURE_STATUS getTemperatureStatus() {
        return temperatureStatus;
    }

    public void setTemperatureStatus(VDIType.TEMPERATURE_STATUS temperatureStatus) {
        this.temperatureStatus = temperatureStatus;
        this.temperatureStatusCopy = temperatureStatus;
    }

    /**
     * Battery is followed by %, so a battery of 75 prints as patchBattery=75%. Name, type, record
     * time, frame status and the mirrors are omitted.
     */
    @Override
    public String toString() {
        return "TemperatureInfo{" +
                "serialNumber=" + deviceSN +
                ", mac=" + deviceId +
                ", rawTemperature=" + rawTemp +
                ", displayTemperature=" + displayTemp +
                ", temperatureStatus=" + temperatureStatus +
                ", patchBattery=" + battery +
                "%, patchFW=" + fw +
                ", rssi=" + rssi +
                '}';
    }
}
