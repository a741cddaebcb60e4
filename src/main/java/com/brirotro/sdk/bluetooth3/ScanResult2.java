/*
 * Holds one scan hit: the Android BluetoothDevice, its name and address, the raw advertising
 * bytes, the signal strength and a description. The constructor stamps timestamp with the current
 * wall-clock time in milliseconds, so it marks when the object was built unless setTimestamp is
 * called later.
 */
package com.brirotro.sdk.bluetooth3;

import android.bluetooth.BluetoothDevice;

import com.brirotro.sdk.codec.ByteConversions;

/**
 * 扫描结果
 *
 */
public class ScanResult2 {
    public BluetoothDevice device;
    public String name;
    public String address;
    /**
     * The same array passed to setScanRecord is returned by getScanRecord, so changes made through
     * one holder show to the other.
     */
    public byte[] scanRecord;
    public int rssi;
    public long timestamp;
    public String description; // 蓝牙设备的描述

    public String getAddress() {
        return address;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setScanRecord(byte[] scanRecord) {
        this.scanRecord = scanRecord;
    }

    public ScanResult2() {
        setTimestamp(System.currentTimeMillis());
    }

    @Override
    public String toString() {
        // scanRecord is printed as hex through ByteConversions.bytesToHex; description and
        // timestamp are left out.
        return "BleScanResults [device=" + device + ", name=" + name + ", address=" + address + ", scanRecord=" + ByteConversions.bytesToHex(scanRecord) + ", rssi=" + rssi + "]";
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }
}
