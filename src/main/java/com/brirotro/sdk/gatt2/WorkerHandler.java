/*
 * A Handler on a connection's own thread that passes each message to the worker current at
 * delivery time, and drops messages while no worker is set.
 */
package com.brirotro.sdk.gatt2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class WorkerHandler extends Handler {
    public final DeviceConnection connectionWorker;

    public WorkerHandler(DeviceConnection connection, Looper looper) {
        super(looper);
        this.connectionWorker = connection;
    }

    @Override
    public void handleMessage(Message msg) {
        GattHandler client = connectionWorker.worker;
        if (client != null) {
            client.handleMessage(msg);
        }
    }
}
