/*
 * Describes a scanned device by serial, MAC address, RSSI and device type. It keeps each
 * duplicated pair (sn/deviceSN, macAddress/deviceId, deviceType/productType) equal, because the
 * constructor and setters write both members together.
 */
package com.brirotro.model;

import com.brirotro.vdireader.VDIType;

import java.io.Serializable;

/**
 * Device information like SN, MAC and RSSI.
 */
public class DeviceInfo implements Serializable {
    public static final  long serialVersionUID = 6340533498556783223L;
    /**
     * Patch Serial Number
     */
    public   String sn;
    public  String deviceSN;
    /**
     * Mac address for scanning
     */
    public   String macAddress;
    public   String deviceId;

    /**
     * Not set by the constructor, so both type fields stay null until setDeviceType writes them
     * together.
     */
    public  VDIType.DEVICE_TYPE deviceType;
    public  VDIType.DEVICE_TYPE productType;

    public  int rssi;


    /**
     * The constructor fills both members of the serial pair and the MAC pair from one argument
     * each, and stores rssi without adjustment.
     */
    public DeviceInfo(String sn, String macAddress, int rssi) {
        this.sn = sn;
        this.deviceSN = sn;
        this.deviceId = macAddress;
        this.macAddress = macAddress;
        this.rssi = rssi;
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

    /**
     * Updates deviceId as well, so getMacAddress and getDeviceId keep returning the same value.
     */
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        this.deviceId = macAddress;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public VDIType.DEVICE_TYPE getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(VDIType.DEVICE_TYPE deviceType) {
        this.deviceType = deviceType;
        this.productType = deviceType;
    }

    public VDIType.DEVICE_TYPE getProductType() {
        return productType;
    }

    public int getRSSI() {
        return rssi;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRSSI(int RSSI) {
        this.rssi = RSSI;
    }

    /**
     * Prints deviceType but not its productType twin, and takes the serial and MAC from sn and
     * macAddress.
     */
    @Override
    public String toString() {
        return "DeviceInfo{" +
                "serialNumber=" + sn +
                ", mac=" + macAddress +
                ", deviceType=" + deviceType +
                ", rssi=" + rssi +
                '}';
    }
}
