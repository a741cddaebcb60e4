/*
 * Holds one cached temperature reading from a patch together with the patch's identity, firmware,
 * battery, RSSI and frame status, as a mutable bean with public fields. The constructor fills
 * every primary field and a parallel set of Copy mirrors. After that, only some setters keep a
 * primary field and its mirror in step, so the setter a caller picks decides whether the mirrors
 * stay current. RSSI becomes -1 whenever the frame status is HISTORY at the moment RSSI is
 * written, so frame status must be set before RSSI for that rule to take effect.
 */
package com.brirotro.model;

import com.brirotro.vdireader.VDIType;

public class CacheTempData {
    public static final  long serialVersionUID = 3420589566456783820L;

    /**
     * V-Patch serial number
     */
    public   String deviceSN;
    /**
     * Starts equal to deviceSN; setSN keeps the two in step, while setDeviceName and setDeviceSN
     * each change only one of them.
     */
    public  String deviceName;
    public  String deviceType;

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
     * Supplied by the caller; no method here derives it from rawTemp, so the two change
     * independently.
     */
    public  float displayTemp;

    /**
     * Raw temperature data by calling API
     */
    public    float rawTemp;
    /**
     * Timestamp of reading the temperature
     */
    public   long recordTime;
    /**
     * Read by setRSSI and setRssi to decide whether RSSI is stored or replaced by -1;
     * getFrameStatus and getFlashFrame both return it.
     */
    public  VDIType.FRAME_STATUS flashFrame;
    /**
     * Mirrors of the primary fields, updated by the constructor and some setters
     */
    public String serialNumberCopy;

    /**
     * Not set by the constructor, so it and temperatureStatusCopy stay null until
     * setTemperatureStatus is called.
     */
    public  VDIType.TEMPERATURE_STATUS temperatureStatus;
    public VDIType.TEMPERATURE_STATUS temperatureStatusCopy;
    public  float rawTempCopy;
    public float displayTempCopy;
    public  String patchFwCopy;
    public long tempTimeCopy;
    public VDIType.FRAME_STATUS frameStatusCopy;
    public String macCopy;

    public CacheTempData(String deviceSN, float rawTemp, float displayTemp, long recordTime, String fw,
                           int battery, String deviceId, int rssi, VDIType.FRAME_STATUS frameStatus) {
        super();
        this.deviceSN = deviceSN;
        this.deviceName = deviceSN;
        // Fixed label for every instance built here; only setDeviceType changes it.
        this.deviceType = "Gen 1.5(VV200-6)";
        this.fw = fw;
        this.battery = battery;
        this.deviceId = deviceId;
        // History frames report an RSSI of -1
        if (frameStatus != null && frameStatus == VDIType.FRAME_STATUS.HISTORY) {
            this.rssi = -1;
        } else {
            this.rssi = rssi;
        }
        this.displayTemp = displayTemp;
        this.rawTemp = rawTemp;
        this.recordTime = recordTime;
        this.flashFrame = frameStatus;

        // Mirrors start equal to their primary fields; temperatureStatusCopy is left null along
        // with temperatureStatus.
        this.serialNumberCopy = deviceSN;
        this.displayTempCopy = displayTemp;
        this.rawTempCopy = rawTemp;
        this.patchFwCopy = fw;
        this.tempTimeCopy = recordTime;
        this.frameStatusCopy = frameStatus;
        this.macCopy = deviceId;
    }

    public String getSN() {
        return deviceSN;
    }

    /**
     * Changes the serial everywhere: it also updates deviceName and serialNumberCopy, whereas
     * setDeviceSN touches deviceSN alone and leaves the other two on the old value.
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

    public VDIType.FRAME_STATUS getFrameStatus() {
        return flashFrame;
    }

    /**
     * Also updates frameStatusCopy, which setFlashFrame does not. Neither method revisits rssi, so
     * switching to HISTORY after an RSSI was stored keeps that value: setRssi(-60) on a REALTIME
     * frame, then setFrameStatus(HISTORY), leaves rssi at -60.
     */
    public void setFrameStatus(VDIType.FRAME_STATUS frameStatus) {
        this.flashFrame = frameStatus;
        this.frameStatusCopy = frameStatus;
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

    public float getDisplayTemperature() {
        return displayTemp;
    }

    /**
     * Unlike setDisplayTemp, also writes displayTempCopy.
     */
    public void setDisplayTemperature(float displayTemp) {
        this.displayTemp = displayTemp;
        this.displayTempCopy = displayTemp;
    }

    public int getRSSI() {
        return rssi;
    }

    /**
     * Checks the frame status held at call time. With flashFrame HISTORY, setRSSI(-55) stores -1;
     * with REALTIME or null it stores -55. setRssi below applies the same rule.
     */
    public void setRSSI(int RSSI) {
        if (flashFrame != null && flashFrame == VDIType.FRAME_STATUS.HISTORY) {
            this.rssi = -1;
        } else {
            this.rssi = RSSI;
        }
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        if (flashFrame != null && flashFrame == VDIType.FRAME_STATUS.HISTORY) {
            this.rssi = -1;
        } else {
            this.rssi = rssi;
        }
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

    /**
     * Same field as setPatchBatteryLevel; battery has no mirror field to update.
     */
    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getPatchBatteryLevel() {
        return battery;
    }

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
     * Writes deviceId, the field getMacAddress reads, and also macCopy; setDeviceId leaves macCopy
     * unchanged.
     */
    public void setMacAddress(String macAddress) {
        this.deviceId = macAddress;
        this.macCopy = macAddress;
    }

    public long getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(long recordTime) {
        this.recordTime = recordTime;
    }


    public long getTempTime() {
        return recordTime;
    }

    /**
     * Unlike setRecordTime, also writes tempTimeCopy.
     */
    public void setTempTime(long recordTime) {
        this.recordTime = recordTime;
        this.tempTimeCopy = recordTime;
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
     * Appends % after the battery value, so a battery of 80 prints as patchBattery=80%. Name,
     * type, record time, frame status and the mirrors are not printed.
     */
    @Override
    public String toString() {
        return "CacheTempData{" +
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
