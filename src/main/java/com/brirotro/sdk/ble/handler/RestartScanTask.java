/*
 * A Runnable that asks ScanController's handler to restart scanning, by posting arg1 = 1, the code
 * ScanHandler treats as a restart.
 */
package com.brirotro.sdk.ble.handler;

import android.os.Message;

import com.brirotro.sdk.ble4.BleConnectionManager;
import com.brirotro.sdk.log4.DebugLog;

public class RestartScanTask implements Runnable {
    public final ScanController controller;

    public RestartScanTask(ScanController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // Nothing is queued when the handler is unset or Bluetooth is off.
        if (ScanController.getHandler(controller) != null && BleConnectionManager.getInstance().isBluetoothEnabled()) {
            // The pause time is in milliseconds, and integer division gives whole seconds for the
            // log: 1500 becomes 1.
            long time = ScanController.getPauseTime(controller) / (long) 1000;
            DebugLog.log(this, "restart scan,pauses time:" + time + " s; scanMode=" + ScanController.getScanMode(controller), 2);
            Message message = ScanController.getHandler(controller).obtainMessage();
            message.arg1 = 1;
            ScanController.getHandler(controller).sendMessage(message);
        }
    }
}
