/*
 * Adapts GattConnection's notification hooks to a TIOService. Each overridden notify method
 * forwards its arguments to the matching service method with connectionId added in front, so the
 * service gets every event tagged with this connection.
 */
package com.brirotro.sdk.ble2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.garmelix.terminalio.TIOService;

public class GarmelixConnection extends GattConnection {
    public TIOService service;
    /**
     * Set only by the constructor and sent as the first argument of every forwarded call.
     */
    public int connectionId;

    public GarmelixConnection(TIOService service, BluetoothDevice device, Context context, int connectionId) {
        super(device, context);
        this.service = service;
        this.connectionId = connectionId;
    }

    public int getConnectionId() {
        return connectionId;
    }

    @Override
    public void notifyConnectFailed(String message) {
        // Forwards on the caller's thread and keeps no state here, so the service sees events in
        // the order these methods are called.
        service.notifyConnectFailed(connectionId, message);
    }

    @Override
    public void notifyConnected() {
        service.notifyConnected(connectionId);
    }

    @Override
    public void notifyDataReceived(byte[] data) {
        service.notifyDataReceived(connectionId, data);
    }

    @Override
    public void notifySendProgress(int bytesSent, int bytesTotal) {
        service.notifySendProgress(connectionId, bytesSent, bytesTotal);
    }

    @Override
    public void notifyDisconnected(String message) {
        service.notifyDisconnected(connectionId, message);
    }

    @Override
    public void notifyPacketSizeChanged(int size) {
        // notifyPacketSizeChanged and notifyMtuChanged always pass 0 as the middle argument.
        service.notifyPacketSizeChanged(connectionId, 0, size);
    }

    @Override
    public void notifyMtuChanged(int mtu) {
        service.notifyMtuChanged(connectionId, 0, mtu);
    }

    @Override
    public void notifyReceiveProgress(int bytesReceived, int bytesTotal) {
        service.notifyReceiveProgress(connectionId, bytesReceived, bytesTotal);
    }
}
