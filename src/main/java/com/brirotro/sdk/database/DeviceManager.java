package com.brirotro.sdk.database;

import com.brirotro.sdk.device.BleDevice2;
import com.brirotro.sdk.model.GpsConfig;

/**
 * Keeps the device that the SDK is bound to; the record database scopes its rows by it.
 */
public class DeviceManager {

    private static DeviceManager instance;

    private final CurrentDevice currentDevice = new CurrentDevice();

    private BleDevice2 lastConnectedDevice;

    /** The watch's stored GPS settings; null while none are stored. */
    public GpsConfig gpsConfig;

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public static CurrentDevice getCurrentDevice() {
        return getInstance().currentDevice;
    }

    /** Keeps the watch that has just connected and become ready. */
    public void addConnectedDevice(BleDevice2 device) {
        lastConnectedDevice = device;
    }

    public GpsConfig getGpsConfig() {
        return gpsConfig;
    }

    public BleDevice2 getLastConnectedDevice() {
        return lastConnectedDevice;
    }

    /** The last connected watch when it is the bound one (the bound address), else null. */
    public BleDevice2 getBoundDevice() {
        BleDevice2 device = lastConnectedDevice;
        if (device != null && device.address != null && device.address.equals(currentDevice.getConfig().macAddress)) {
            return device;
        }
        return null;
    }

    /** The bound device. */
    public static class CurrentDevice {
        private final Config config = new Config();

        public Config getConfig() {
            return config;
        }
    }

    /** The bound device's address and the id stored for it. */
    public static class Config {
        public String macAddress;
        public long bindId;
    }
}
