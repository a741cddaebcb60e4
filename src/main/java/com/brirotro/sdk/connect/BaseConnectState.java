/*
 * Shared base for connection states: it forwards device-found, timeout and ready events to the
 * ConnectStateListener it is given, and maps ConnectState calls onto inherited ConnectStateBase
 * operations, leaving the connect methods as no-ops for subclasses to override.
 */
package com.brirotro.sdk.connect;

import com.brirotro.sdk.dispatch.Tracker;
import com.brirotro.sdk.device.BleBand;
import com.brirotro.sdk.database.DeviceManager;

public abstract class BaseConnectState extends ConnectStateBase implements ConnectState {

    public ConnectStateListener helper;

    public BaseConnectState(ConnectStateListener helper) {
        this.helper = helper;
    }

    @Override
    public void onConnectDevice(BleBand bleDevice) {
        helper.onDeviceFound(bleDevice);
    }

    @Override
    public void onConnectTimeout() {
        helper.onConnectTimeout();
    }

    @Override
    public boolean isConnected() {
        return isDeviceConnected();
    }

    @Override
    public void disconnect() {
        // Tracks the same first value as onDeviceReady, with 2 in place of 1.
        Tracker.track(9216, 2);
        disconnectDevice();
    }

    @Override
    public String getAddress() {
        BleBand device = getDevice();
        if (device == null) {
            // Returns an empty string, not null, when no device is held.
            return "";
        }
        return device.address;
    }

    @Override
    public void connect(BleBand bleDevice) {
        // implementation should by subclass
    }

    @Override
    public void connectWithTimeout(BleBand bleDevice, long timeoutMs) {
        // implementation should by subclass
    }

    @Override
    public void write(byte[] data) {
        writeData(data, false);
    }

    @Override
    public void connectByAddress(String address, boolean isSolidScan) {
    }

    @Override
    public void onDeviceReady(BleBand device) {
        // The device goes to DeviceManager before success is tracked and reported to the helper.
        DeviceManager.getInstance().addConnectedDevice(device);
        Tracker.track(9216, 1);
        helper.onConnectSuccess();
    }
}
