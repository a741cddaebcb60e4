/*
 * Callbacks for a BleDevice2 becoming connected or disconnected.
 */
package com.brirotro.sdk.ble2;

public interface ConnectionStateListener {
    void onConnected(final BleDevice2 device);
    void onDisconnected(final BleDevice2 device);
}
