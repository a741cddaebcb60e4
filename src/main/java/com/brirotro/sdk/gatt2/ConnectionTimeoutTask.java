/*
 * A Runnable that captures a manager, a device address and a gatt when it is created. When run, it
 * passes all three to the manager's static connection-timeout handler, so the handler gets the
 * gatt from creation time.
 */
package com.brirotro.sdk.gatt2;

import android.bluetooth.BluetoothGatt;

public class ConnectionTimeoutTask implements Runnable {

    public final BleConnectionManager connectionManager;
    public final String deviceAddress;
    public final BluetoothGatt gatt;

    public ConnectionTimeoutTask(BleConnectionManager manager, String deviceAddress, BluetoothGatt gatt) {
        this.connectionManager = manager;
        this.deviceAddress = deviceAddress;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        BleConnectionManager.handleConnectionTimeout(connectionManager, deviceAddress, gatt);
    }
}
