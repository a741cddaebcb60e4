package com.brirotro.sdk.device;

/**
 * A band found by a BLE scan or bound to the SDK: its advertised name and address, signal
 * strength and the codes read from its manufacturer data.
 */
public class BleBand {
    public String name;
    public String address;
    public String macAddress;
    public int rssi;
    public int vendorId;
    public int dataLength;
    public int majorCode;
    public int minorCode;
    public boolean serviceMatched;
    public boolean isDfu;

    @Override
    public String toString() {
        return "BleDevice2{name='" + name + "', address='" + address + "', rssi=" + rssi + ", vendorId=" + vendorId
                + ", majorCode=" + majorCode + ", minorCode=" + minorCode + ", serviceMatched=" + serviceMatched
                + ", isDfu=" + isDfu + '}';
    }
}
