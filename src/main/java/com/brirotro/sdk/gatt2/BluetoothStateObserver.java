/*
 * Adapter state changes reach the connection manager through this observer, which passes each code
 * unchanged, with the manager it holds, to a static handler.
 */
package com.brirotro.sdk.gatt2;

import com.brirotro.sdk.ble4.StateCallback;

/**
 * Forwards every Bluetooth adapter state code to the manager.
 */
public class BluetoothStateObserver implements StateCallback {

    public final BleConnectionManager connectionManager;

    public BluetoothStateObserver(BleConnectionManager manager) {
        this.connectionManager = manager;
    }

    @Override
    public void onStateChanged(int state) {
        BleConnectionManager.handleBluetoothState(connectionManager, state);
    }
}
