package com.brirotro.sdk.ble2;

import android.bluetooth.BluetoothDevice;

/**
 * Receives what a scanner finds, with the listener that the scan was started for.
 */
public interface ScanResultHandler {
    void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord, ConnectionStateListener listener);
}
