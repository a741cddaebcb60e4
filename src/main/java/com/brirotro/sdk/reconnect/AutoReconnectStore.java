/*
 * Keeps the device IDs marked for auto-reconnect as one string set under a single key in the
 * default MMKV store. Each add or remove reads the whole set, changes it and writes it all back.
 */
package com.brirotro.sdk.reconnect;

import com.brirotro.sdk.open.VivaLINKMMKV;

import java.util.HashSet;
import java.util.Set;

public class AutoReconnectStore {

    public static final String KEY_DEVICES = "Temp_Auto_Reconnect_Devices";

    public static Set<String> getDeviceIds() {
        // When the key is absent, a new empty HashSet is returned as the default.
        return VivaLINKMMKV.defaultMMKV().getStringSet(KEY_DEVICES, new HashSet<>());
    }

    public static boolean isAutoReconnect(String deviceID) {
        return getDeviceIds().contains(deviceID);
    }

    public static void addDevice(String deviceId) {
        Set<String> set = getDeviceIds();
        // Adding an ID that is already present leaves the set as it was, but the set is still
        // written back.
        set.add(deviceId);
        VivaLINKMMKV.defaultMMKV().putStringSet(KEY_DEVICES, set);
    }

    public static void removeDevice(String deviceId) {
        Set<String> set = getDeviceIds();
        set.remove(deviceId);
        VivaLINKMMKV.defaultMMKV().putStringSet(KEY_DEVICES, set);
    }
}
