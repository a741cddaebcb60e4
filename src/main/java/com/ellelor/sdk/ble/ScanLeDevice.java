package com.ellelor.sdk.ble;

/**
 * A scan filter: the device type that a found device is, when its name contains nameFilter and it
 * advertises one of the service uuids.
 */
public class ScanLeDevice {

    private final String deviceType;
    private final String nameFilter;
    private final String[] uuid;

    public ScanLeDevice(String deviceType, String nameFilter, String[] uuid) {
        this.deviceType = deviceType;
        this.nameFilter = nameFilter;
        this.uuid = uuid;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getNameFilter() {
        return nameFilter;
    }

    public String[] getUuid() {
        return uuid;
    }
}
