package com.brirotro.sdk.gatt2;

import com.brirotro.sdk.ble4.StateCallback;

/**
 * Forwards every Bluetooth adapter state code to the manager.
 */
public class RequestCallback2 implements StateCallback {

    public final BleConnectionManager connectionManager;

    public RequestCallback2(BleConnectionManager manager) {
        this.connectionManager = manager;
    }

    @Override
    public void onStateChanged(int i) {
        BleConnectionManager.handleBluetoothState(connectionManager, i);
    }
}
