package com.brirotro.sdk.common.ble.listener;

/**
 * Told of each new state of the Bluetooth adapter (BluetoothAdapter.STATE_*).
 */
public interface BluetoothStateListener {
    void onStateChanged(int state);
}
