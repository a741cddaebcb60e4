/*
 * Relays every message received on the given looper's thread to SyncService.handleMessage, so the
 * service's logic runs on that thread.
 */
package com.brirotro.sdk.ble.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class ForwardHandler extends Handler {
    public final SyncService controller;

    public ForwardHandler(SyncService controller, Looper looper) {
        super(looper);
        this.controller = controller;
    }

    @Override
    public void handleMessage(Message msg) {
        controller.handleMessage(msg);
    }
}
