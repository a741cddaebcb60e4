/*
 * Limits a scan to a list of DeviceType values, stored by reference; the no-argument constructor
 * leaves the list null.
 */
package com.brirotro.sdk.bluetooth3;

import java.util.List;

public class ScanFilter2 {
    public List<DeviceType> deviceTypes;

    public ScanFilter2() {
    }

    public List<DeviceType> getDeviceTypes() {
        return deviceTypes;
    }

    public ScanFilter2(List<DeviceType> types) {
        deviceTypes = types;
    }

    public void setDeviceTypes(List<DeviceType> types) {
        this.deviceTypes = types;
    }

    @Override
    public String toString() {
        return "BTScanFilter{" +
                ",types=" + deviceTypes +
                '}';
    }
}
