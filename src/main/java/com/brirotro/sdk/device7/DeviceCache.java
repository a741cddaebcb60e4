package com.brirotro.sdk.device7;

import com.brirotro.sdk.model.Device;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The devices that scans found, by MAC address, so that a connect callback that only knows the
 * address can merge the advertised name and RSSI into its device.
 */
public class DeviceCache {
    private static final DeviceCache INSTANCE = new DeviceCache();

    private final Map<String, Device> devices = new ConcurrentHashMap<>();

    public static DeviceCache getInstance() {
        return INSTANCE;
    }

    public void put(Device device) {
        devices.put(device.getId(), device);
    }

    /** The device last found at this address, or null. */
    public Device getDevice(String mac) {
        return mac == null ? null : devices.get(mac);
    }
}
