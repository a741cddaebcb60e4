package com.brirotro.sdk.ble2;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.garmelix.terminalio.TIOService;

/**
 * Every override forwards to the shared service, keyed by the connectionId given at construction.
 */
public class GarmelixConnection extends GattConnection {
    public TIOService service;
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
    public void sendName(String name) {
        service.sendName(connectionId, name);
    }

    @Override
    public void close() {
        service.close(connectionId);
    }

    @Override
    public void sendBytes(byte[] bytes) {
        service.sendBytes(connectionId, bytes);
    }

    @Override
    public void sendValues(int arg1, int arg2) {
        service.sendValues(connectionId, arg1, arg2);
    }

    @Override
    public void sendText(String text) {
        service.sendText(connectionId, text);
    }

    @Override
    public void sendFlags(int val) {
        // sendFlags and sendConfig always pass 0 as the middle argument.
        service.sendFlags(connectionId, 0, val);
    }

    @Override
    public void sendConfig(int val) {
        service.sendConfig(connectionId, 0, val);
    }

    @Override
    public void sendParams(int val1, int val2) {
        service.sendParams(connectionId, val1, val2);
    }
}
