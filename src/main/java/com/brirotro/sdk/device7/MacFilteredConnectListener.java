/*
 * Adapts address-keyed BleConnectListener events to a BluetoothConnectListener bound to a single
 * Device. Each event is forwarded only when its address equals the device's id, and the stored
 * Device object is passed on in place of the address. Events for any other address are dropped
 * silently.
 */
package com.brirotro.sdk.device7;

import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.common.ble.connect.BleConnectListener;
import com.brirotro.sdk.model.Device;

import java.util.Objects;

public class MacFilteredConnectListener implements BleConnectListener {
    public BluetoothConnectListener listener;
    public Device device;

    public MacFilteredConnectListener(Device device, BluetoothConnectListener listener) {
        // Both values are checked here, so a null fails at construction with NullPointerException
        // and the callbacks below need no null checks.
        Objects.requireNonNull(listener);
        Objects.requireNonNull(device);
        this.listener = listener;
        this.device = device;
    }


    @Override
    public void onConnected(String address) {
        // Only an address equal to the device id gets through; any other value, including null, is
        // ignored without notice.
        if (device.getId().equals(address)) {
            listener.onConnected(device);
        }
    }

    @Override
    public void onConnecting(String address) {
        if (device.getId().equals(address)) {
            listener.onConnecting(device);
        }
    }

    @Override
    public void onDisConnecting(String address, boolean isForce) {
        if (device.getId().equals(address)) {
            listener.onDisConnecting(device, isForce);
        }
    }

    @Override
    public void onDisconnected(String address, boolean isForce) {
        if (device.getId().equals(address)) {
            listener.onDisconnected(device, isForce);
        }
    }


    @Override
    public void onError(String address, int errorCode, String msg) {
        if (device.getId().equals(address)) {
            listener.onError(device, errorCode, msg);
        }
    }

    @Override
    public void onRetryConnect(String address, int maxRetryCount, int currentRetryCount,
                               long nextRetryDelay) {
        if (device.getId().equals(address)) {
            listener.onRetryConnect(device, maxRetryCount, currentRetryCount, nextRetryDelay);
        }
    }

    @Override
    public void onServiceReady(String address) {
        if (device.getId().equals(address)) {
            listener.onServiceReady(device);
        }
    }

    @Override
    public void onStart(String address) {
        if (device.getId().equals(address)) {
            listener.onStart(device);
        }
    }

    @Override
    public void onTryReconnect(String address) {
        if (device.getId().equals(address)) {
            listener.onTryReconnect(device);
        }
    }

    @Override
    public void onTryScanning(String address) {
        // The scanning event maps to onTryRescanning, because the two interfaces name this step
        // differently.
        if (device.getId().equals(address)) {
            listener.onTryRescanning(device);
        }
    }



}
