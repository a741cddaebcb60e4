/*
 * Keeps an upgrade flag per MAC in a concurrent map, reached through one shared instance.
 */
package com.ellelor.communication.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Knows which devices are being upgraded, and stops an upgrade.
 */
public class iHealthDevicesUpgradeManager {

    private static final iHealthDevicesUpgradeManager INSTANCE = new iHealthDevicesUpgradeManager();

    private final Map<String, Boolean> upgrading = new ConcurrentHashMap<>();

    public static iHealthDevicesUpgradeManager getInstance() {
        return INSTANCE;
    }

    public void setUpgradeState(String mac, boolean state) {
        upgrading.put(mac, state);
    }

    public boolean isUpgradeState(String mac, String deviceType) {
        // False for a null MAC or for one whose flag was never set.
        return mac != null && Boolean.TRUE.equals(upgrading.get(mac));
    }

    public void stopUpgrade(String mac, String deviceType) {
        // Only clears the flag; the entry stays in the map as false.
        upgrading.put(mac, false);
    }
}
