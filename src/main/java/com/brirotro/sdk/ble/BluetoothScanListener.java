package com.brirotro.sdk.ble;

import com.brirotro.sdk.model.Device;

/**
 * Hears a scan for SDK devices: its start and stop, each new device found, and errors.
 */
public interface BluetoothScanListener {
    void onStart();

    void onStop();

    void onError(int code, String message);

    void onDeviceFound(Device device);
}
