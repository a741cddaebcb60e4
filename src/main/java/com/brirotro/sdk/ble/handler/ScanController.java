package com.brirotro.sdk.ble.handler;

import com.brirotro.sdk.bluetooth3.ScanResult2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Scanner of the sync SDK. Holds the devices its scan has reported, by address (ScanHandler fills
 * the map), and the time each was seen.
 */
public class ScanController {

    private static final ScanController INSTANCE = new ScanController();

    private final Map<String, ScanResult2> deviceMap = new ConcurrentHashMap<>();

    public static ScanController getInstance() {
        return INSTANCE;
    }

    public static Map<String, ScanResult2> getDeviceMap(ScanController controller) {
        return controller.deviceMap;
    }

    /** When the scan last reported the device, 0 if it never did. */
    public long getScanTime(String mac) {
        ScanResult2 result = mac == null ? null : deviceMap.get(mac);
        return result == null ? 0L : result.getTimestamp();
    }
}
