package com.ellelor.sdk.ble.callback;

/**
 * Receives the devices found by a BLE scan, and its end.
 */
public interface BleScanCallback {

    void onLeScan(String mac, String name, int rssi, byte[] scanRecord);

    void onScanFinished();

    void onScanTimeout();
}
