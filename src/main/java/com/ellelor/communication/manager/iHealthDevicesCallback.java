package com.ellelor.communication.manager;

import java.util.Map;

/**
 * Receives what the iHealth devices report; a client overrides what it needs. Connection states:
 * 0 connecting, 1 connected, 2 disconnected, 3 failed, 4 reconnecting.
 */
public class iHealthDevicesCallback {

    public void onScanDevice(String mac, String deviceType, int rssi) {
    }

    /** The extras carry the advertised manufacturer data; by default handed to the short form. */
    public void onScanDevice(String mac, String deviceType, int rssi, Map manufactorData) {
        onScanDevice(mac, deviceType, rssi);
    }

    public void onScanFinish() {
    }

    public void onScanError(String reason, long retryTime) {
    }

    public void onDeviceConnectionStateChange(String mac, String deviceType, int status, int errorID, Map manufactorData) {
    }

    public void onUserStatus(String userName, int status) {
    }

    public void onDeviceNotify(String mac, String deviceType, String action, String message) {
    }
}
