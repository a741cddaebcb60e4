/*
 * A Runnable that, when run, asks the shared ble4 connection manager instance to cancel device
 * discovery.
 */
package com.brirotro.sdk.gatt2;


public class CancelDiscoveryTask implements Runnable {
    public final BleConnectionManager connectionManager;

    public CancelDiscoveryTask(BleConnectionManager manager) {
        this.connectionManager = manager;
    }

    @Override
    public void run() {
        com.brirotro.sdk.ble4.BleConnectionManager.getInstance().cancelDiscovery();
    }
}
