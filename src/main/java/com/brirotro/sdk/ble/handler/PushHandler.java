/*
 * Binds a Handler to the looper it is given and holds the PushManager that created it;
 * PushManager.init builds it on the PushHandler thread's looper.
 */
package com.brirotro.sdk.ble.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class PushHandler extends Handler {
    public final PushManager manager;

    public PushHandler(PushManager manager, Looper looper) {
        super(looper);
        this.manager = manager;
    }

    @Override
    public void handleMessage(Message msg) {
    }
}
