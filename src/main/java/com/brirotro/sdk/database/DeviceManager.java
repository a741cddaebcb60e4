package com.brirotro.sdk.database;

/**
 * Keeps the device that the SDK is bound to; the record database scopes its rows by it.
 */
public class DeviceManager {

    private static DeviceManager instance;

    private final CurrentDevice currentDevice = new CurrentDevice();

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    public static CurrentDevice getCurrentDevice() {
        return getInstance().currentDevice;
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
