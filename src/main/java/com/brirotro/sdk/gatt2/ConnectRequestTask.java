/*
 * A Runnable that sends the delayed connect request for the manager's current worker. It logs that
 * worker's address and the current interval, then hands the worker to the manager's connect
 * attempt.
 */
package com.brirotro.sdk.gatt2;

import com.brirotro.sdk.log4.EventType;

public class ConnectRequestTask implements Runnable {
    public final BleConnectionManager connectionManager;

    public ConnectRequestTask(BleConnectionManager manager) {
        this.connectionManager = manager;
    }

    @Override
    public void run() {

        // With no current worker there is nothing to connect, so the task returns without logging.
        if (BleConnectionManager.getCurrentWorker(this.connectionManager) == null) {
            return;
        }
        String msg = "#sendConnectRequest.Delay=" + BleConnectionManager.getCurrentWorker(this.connectionManager).getDeviceAddress()
                + "; interval=" + BleConnectionManager.getCurrentInterval(this.connectionManager);
        BleConnectionManager.logEventStatic(this.connectionManager, BleConnectionManager.getCurrentWorker(this.connectionManager).getDeviceAddress(), EventType.Operating_Msg, msg, 3);
        BleConnectionManager.tryConnectWorker(this.connectionManager, BleConnectionManager.getCurrentWorker(this.connectionManager));
    }
}
