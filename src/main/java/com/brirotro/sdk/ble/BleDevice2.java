package com.brirotro.sdk.ble;

/**
 * A watch found by a scan: its advertised name, its address and the signal strength it was seen
 * with.
 */
public class BleDevice2 {

    public String name;
    public String address;
    public int rssi;

    @Override
    public String toString() {
        return "BleDevice2{name=" + name + ", address=" + address + ", rssi=" + rssi + '}';
    }
}
