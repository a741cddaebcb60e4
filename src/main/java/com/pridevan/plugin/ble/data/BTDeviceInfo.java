/*
 * Mutable record of a scanned or connected BLE device, passed to the SDK as ConnectParams and
 * between Android components as a Parcelable. The Parcel constructor reads the fields in exactly
 * the order writeToParcel writes them, so the two must change together. The ConnectParams
 * overrides map this record onto the SDK's view: the advertisement is the manufacture data, the
 * version is the connect interval, the address is upper-cased, and the type falls back to a lookup
 * by name and manufacture data. CREATOR comes from BTDeviceInfoCreator.
 */
package com.pridevan.plugin.ble.data;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import com.brirotro.sdk.bluetooth3.BTDeviceInfoCreator;
import com.brirotro.sdk.ble.command.DeviceTypes;
import com.brirotro.sdk.gatt2.ConnectParams;

import java.util.Arrays;
import java.util.List;

/**
 * DeviceInfo will keep all information of the connected device
 */

public class BTDeviceInfo extends ConnectParams implements Parcelable {
    /**
     * Type of the device
     */
    public int deviceType;

    /**
     * Identifier included in toShortString, toString and getSummary.
     */
    public String broadcastId;

    /**
     * The name of device
     */
    public String deviceName;

    public String deviceId;

    public String deviceSn;

    public String softwareVersion;

    public String hardwareVersion;

    public String firmwareVersion;
    /**
     * Device user number 设备中用户数
     */
    public int deviceUserNumber;
    /**
     * The MAC address of deivce
     */
    public String macAddress;

    /**
     * RSSI
     */
    public int rssi;

    /**
     * The service uuid of scanned device
     */
    public List<String> serviceUuid;

    /**
     * time of scanned device in system
     */
    @Deprecated
    public long discoveryTime;

    /**
     * Also returned by getAdvertisement and used to resolve the type when deviceType is not
     * positive.
     */
    public String manufactureData;

    /**
     * Battery
     */
    public int battery;

    /**
     * Scan record from scanning result
     */
    public byte[] scanRecord;

    /**
     * Set the connection interval
     * The default value is 5000
     */
    public int connectInterval = 5000;

    /**
     * The connected bluetooth device
     */
    public BluetoothDevice bleDevice;

    /**
     * Debug mode is on if it's true
     */
    public boolean debugMode;

    /**
     * The extra information for this device
     */
    public String extraInfo;

    /**
     * The protocol the device is synchronised with, e.g. ProtocolStandard.Standard
     */
    public String protocolType;

    /**
     * Leaves every field at its default: numbers zero, references null, connectInterval 5000.
     */
    public BTDeviceInfo() {

    }

    /**
     * Read order must mirror writeToParcel field by field; adding or moving one read shifts every
     * later value.
     */
    public BTDeviceInfo(Parcel in) {
        deviceType = in.readInt();
        broadcastId = in.readString();
        deviceName = in.readString();
        deviceId = in.readString();
        deviceSn = in.readString();
        softwareVersion = in.readString();
        hardwareVersion = in.readString();
        firmwareVersion = in.readString();
        deviceUserNumber = in.readInt();
        macAddress = in.readString();
        rssi = in.readInt();
        // A list written as null comes back as null, not as an empty list.
        serviceUuid = in.createStringArrayList();
        discoveryTime = in.readLong();
        manufactureData = in.readString();
        battery = in.readInt();
        // A null scan record round-trips as null.
        scanRecord = in.createByteArray();
        connectInterval = in.readInt();
        // Uses BluetoothDevice's class loader to rebuild the device; a null device comes back
        // null.
        bleDevice = in.readParcelable(BluetoothDevice.class.getClassLoader());
        // Stored as one byte, and any non-zero byte reads as true.
        debugMode = in.readByte() != 0x00;
        extraInfo = in.readString();
        protocolType = in.readString();
    }

    public void setManufactureData(String manufactureData) {
        this.manufactureData = manufactureData;
    }

    public int getConnectInterval() {
        return connectInterval;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String toShortString() {
        // Compact form for logs, omitting name, identifiers, battery and scan data.
        return "[type=" + deviceType + ", hardware=" + hardwareVersion + ", firmware=" + firmwareVersion + ", broadcastId=" + broadcastId + ", mac=" + macAddress + ", rssi=" + rssi + "]";
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public int getDeviceUserNumber() {
        return deviceUserNumber;
    }

    public long getDiscoveryTime() {
        return discoveryTime;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getManufactureData() {
        return manufactureData;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public List<String> getServiceUuid() {
        return serviceUuid;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    @Override
    public String toString() {
        // Covers most fields, but not extraInfo or protocolType; the scan record is printed byte
        // by byte through Arrays.toString.
        return "BTDeviceInfo{" +
                ", deviceType='" + deviceType + '\'' +
                ", broadcastID='" + broadcastId + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", deviceId='" + deviceId + '\'' +
                ", deviceSn='" + deviceSn + '\'' +
                ", softwareVersion='" + softwareVersion + '\'' +
                ", hardwareVersion='" + hardwareVersion + '\'' +
                ", firmwareVersion='" + firmwareVersion + '\'' +
                ", deviceUserNumber=" + deviceUserNumber +
                ", macAddress='" + macAddress + '\'' +
                ", rssi=" + rssi +
                ", serviceUuid=" + serviceUuid +
                ", discoveryTime=" + discoveryTime +
                ", manufactureData='" + manufactureData + '\'' +
                ", battery=" + battery +
                ", scanRecord=" + Arrays.toString(scanRecord) +
                ", connectInterval=" + connectInterval +
                ", bleDevice=" + bleDevice +
                ", debugMode=" + debugMode +
                '}';
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Advertisement
     */
    @Override
    public String getAdvertisement() {
        // The SDK's advertisement is the manufacture data string, or null if none was set.
        return manufactureData;
    }

    @Override
    public int getVersion() {
        // The version reported to the SDK is the connect interval, for example 5000 on a default
        // instance.
        return connectInterval;
    }

    /**
     * Device address, upper-cased
     */
    @Override
    public String getAddress() {
        // Upper-cases with the default locale, so "ab" becomes "AB". A null address is returned as
        // null.
        if (macAddress != null) {
            return macAddress.toUpperCase();
        }
        return this.macAddress;
    }

    /**
     * Device type, resolved from name and manufacture data when not set
     */
    @Override
    public int getType() {
        // Only a positive deviceType counts as set. Zero or a negative value falls through to
        // DeviceTypes.resolveDeviceType on each call, and the result is not stored back.
        if (this.deviceType > 0) {
            return this.deviceType;
        }
        return DeviceTypes.resolveDeviceType(this.deviceName, this.manufactureData);
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    /**
     * Stores the scan timestamp in the deprecated discoveryTime field.
     */
    public void setDiscoveryTime(long scanTime) {
        this.discoveryTime = scanTime;
    }

    public void setBleDevice(BluetoothDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public void setBroadcastId(String broadcastId) {
        this.broadcastId = broadcastId;
    }

    public void setServiceUuid(List<String> serviceUuid) {
        this.serviceUuid = serviceUuid;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    /**
     * Also changes what getVersion reports.
     */
    public void setConnectInterval(int connectInterval) {
        this.connectInterval = connectInterval;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setDeviceUserNumber(int deviceUserNumber) {
        this.deviceUserNumber = deviceUserNumber;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public int getBattery() {
        return battery;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public BluetoothDevice getBleDevice() {
        return bleDevice;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    /**
     * Summary line: name with type, broadcast id, then the service UUIDs with the manufacture data
     * in brackets.
     */
    public String getSummary() {
        return "Device=" + deviceName + "[" + deviceType + "], broadcastID=" + broadcastId + ", service=" + serviceUuid + "[" + manufactureData + "]";
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(String protocolType) {
        this.protocolType = protocolType;
    }

    public String getBroadcastId() {
        return broadcastId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the fields in the order the Parcel constructor reads them back, with extraInfo
        // and protocolType last.
        dest.writeInt(deviceType);
        dest.writeString(broadcastId);
        dest.writeString(deviceName);
        dest.writeString(deviceId);
        dest.writeString(deviceSn);
        dest.writeString(softwareVersion);
        dest.writeString(hardwareVersion);
        dest.writeString(firmwareVersion);
        dest.writeInt(deviceUserNumber);
        dest.writeString(macAddress);
        dest.writeInt(rssi);
        // A null list is written as a null marker that createStringArrayList turns back into null.
        dest.writeStringList(serviceUuid);
        dest.writeLong(discoveryTime);
        dest.writeString(manufactureData);
        dest.writeInt(battery);
        dest.writeByteArray(scanRecord);
        dest.writeInt(connectInterval);
        // Passes the caller's flags on to the device's own parcel writing.
        dest.writeParcelable(bleDevice, flags);
        // Booleans go out as 0x01 or 0x00 to match the byte read in the constructor.
        dest.writeByte((byte) (debugMode ? 0x01 : 0x00));
        dest.writeString(extraInfo);
        dest.writeString(protocolType);
    }

    /**
     * Android needs this static CREATOR field to rebuild instances from a Parcel; building them is
     * left to BTDeviceInfoCreator.
     */
    public static final Creator<BTDeviceInfo> CREATOR = new BTDeviceInfoCreator();
}
