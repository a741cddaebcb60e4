/*
 * Holds a charger's serial, MAC address, firmware, battery status, a float offset and RSSI. Three
 * values are stored twice under two names (sn and deviceSN, macAddress and deviceId, chargerFW and
 * fw). The constructor and the setters write both members of each pair, so either getter returns
 * the same value.
 */
package com.brirotro.model;

import com.brirotro.vdireader.VDIType;

import java.io.Serializable;

public class ChargerInfo implements Serializable {
    public static final  long serialVersionUID = 8269473188259227650L;

    public  String sn;
    public  String macAddress;
    public  String deviceId;
    public   String deviceSN;
    public   String chargerFW;
    /**
     * Stored as given; no method here applies it to any other value.
     */
    public   float offset;
    public  VDIType.CHARGER_BATTERY_STATUS chargerBatteryStatus;
    public   String fw;
    public int rssi;

    /**
     * macAddress, deviceId and rssi are not parameters, so they stay null, null and 0 until
     * setMacAddress and setRSSI run.
     */
    public ChargerInfo(String sn, String chargerFW, VDIType.CHARGER_BATTERY_STATUS chargerBatteryStatus, float offset) {
        this.sn = sn;
        this.deviceSN = sn;
        this.chargerFW = chargerFW;
        this.fw = chargerFW;
        this.chargerBatteryStatus = chargerBatteryStatus;
        this.offset = offset;
    }

    public String getSN() {
        return sn;
    }

    public void setSN(String SN) {
        this.sn = SN;
        this.deviceSN = SN;
    }

    public String getDeviceSN() {
        return deviceSN;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        this.deviceId = macAddress;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public float getOffset() {
        return offset;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }
    /**
     * Same field as getChargerBatteryStatus; both names return chargerBatteryStatus.
     */
    public VDIType.CHARGER_BATTERY_STATUS getBatteryStatus() {
        return chargerBatteryStatus;
    }

    public VDIType.CHARGER_BATTERY_STATUS getChargerBatteryStatus() {
        return chargerBatteryStatus;
    }

    public void setChargerBatteryStatus(VDIType.CHARGER_BATTERY_STATUS chargerBatteryStatus) {
        this.chargerBatteryStatus = chargerBatteryStatus;
    }

    public String getChargerFW() {
        return chargerFW;
    }

    public String getFw() {
        return this.fw;
    }

    public void setChargerFW(String chargerFW) {
        this.chargerFW = chargerFW;
        this.fw = chargerFW;
    }

    public int getRSSI() {
        return rssi;
    }

    public int getRssi() {
        return rssi;
    }

    /**
     * Stores the value as given, with no frame-status check; getRSSI and getRssi both read it.
     */
    public void setRSSI(int RSSI) {
        this.rssi = RSSI;
    }

    /**
     * Prints one name from each duplicated pair (sn, macAddress, chargerFW) and omits the twins.
     */
    @Override
    public String toString() {
        return "ChargerInfo{" +
                "serialNumber=" + sn +
                ", mac=" + macAddress +
                ", offset=" + offset +
                ", chargerFW=" + chargerFW +
                ", chargerBatteryStatus=" + chargerBatteryStatus +
                ", rssi=" + rssi +
                '}';
    }
}
