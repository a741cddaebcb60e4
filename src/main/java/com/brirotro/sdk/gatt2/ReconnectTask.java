/*
 * Runs on the connection's worker thread after the delay set by scheduleReconnect. It checks
 * again, with the current count, whether a retry is allowed, since things such as the Bluetooth
 * state can change during the delay. If the retry is refused, the worker is marked disconnected
 * with 1 and the final disconnect is reported. Otherwise it logs the attempt and asks the shared
 * manager to connect this connection again.
 */
package com.brirotro.sdk.gatt2;

import com.brirotro.sdk.log4.EventType;

public class ReconnectTask implements Runnable {
    public final DeviceConnection connection;

    public ReconnectTask(DeviceConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        String workerId = connection.worker != null ? connection.worker.getClass().getSimpleName() : "NULL";
        if (!DeviceConnection.canReconnect(connection, DeviceConnection.readReconnectCount(connection), "taskRunnable")) {
            if (connection.worker != null) {
                connection.worker.markDisconnected(1);
            }
            connection.notifyDisconnected();
            return;
        }

        String msg = "reconnect device=[" + connection.getDeviceAddress() + "], count=" + DeviceConnection.readReconnectCount(connection) + ", cls=" + workerId;
        DeviceConnection.sendMessage(connection, DeviceConnection.buildLogEntry(connection, connection.getDeviceAddress(), msg, EventType.Operating_Msg, null, true));
        BleConnectionManager.getInstance().requestConnect(connection.getDeviceAddress(), connection);
    }
}
