/*
 * Relays scan callbacks to ScanController's handler so they are processed on its thread: a scan
 * start becomes arg1 = 4, and each non-null result becomes arg1 = 3 with the result in obj.
 */
package com.brirotro.sdk.ble.handler;

import android.os.Message;

import com.brirotro.sdk.ble4.BleCallback;
import com.brirotro.sdk.bluetooth3.ScanResult2;

public class ScanHandlerCallback extends BleCallback {
    public final ScanController controller;

    public ScanHandlerCallback(ScanController controller) {
        this.controller = controller;
    }

    @Override
    public void onStart() {
        // With no handler set yet, the start notice is dropped.
        if (ScanController.getHandler(controller) != null) {
            Message message = ScanController.getHandler(controller).obtainMessage();
            message.arg1 = 4;
            ScanController.getHandler(controller).sendMessage(message);
        }
    }

    @Override
    public void onResponse(ScanResult2 result) {
        if (result == null) {
            return;
        }
        Message message = ScanController.getHandler(controller).obtainMessage();
        message.arg1 = 3;
        message.obj = result;
        ScanController.getHandler(controller).sendMessage(message);
    }
}
