/*
 * Marks the connection's worker, if one is attached, as disconnected with code 1, then writes an
 * operating log of address, reconnect count, connect mode and worker class before announcing the
 * disconnect.
 */
package com.brirotro.sdk.gatt2;

import com.brirotro.sdk.log4.EventType;

/**
 * Runs on workerHandler when the timeout fires. It notifies the listener of a disconnect and
 * starts no reconnect.
 */
public class DeviceTimeoutTask implements Runnable {
    public final DeviceConnection connection;

    public DeviceTimeoutTask(DeviceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        // The log reads NULL when no worker is attached; markDisconnected is then skipped.
        String workerId = "NULL";
        if (connection.worker != null) {
            workerId = connection.worker.getClass().getSimpleName();
            connection.worker.markDisconnected(1);
        }
        String msg = "task timeout=[" + connection.getDeviceAddress() + "], count="
                + DeviceConnection.readReconnectCount(connection) + ", connectMode=" + DeviceConnection.readConnectMode(connection)
                + ", cls=" + workerId;
        DeviceConnection.dispatchMessage(connection, DeviceConnection.buildLog(connection, connection.getDeviceAddress(), msg, EventType.Operating_Msg, null, true));
        connection.notifyDisconnected();
    }
}
