package com.brirotro.sdk.utils;

import com.brirotro.sdk.model.Device;

/**
 * Prefixes of log lines that name the device, and the object, that a line is about.
 */
public class LogCommon {

    public static String getPrefix(Device device) {
        return device == null ? "[no device]" : getPrefix(device.getId(), device.getName());
    }

    public static String getPrefix(Device device, Object caller) {
        return getPrefix(device) + (caller == null ? "" : " " + caller.getClass().getSimpleName());
    }

    public static String getPrefix(String mac, String name) {
        return "[" + name + " " + mac + "]";
    }
}
