/*
 * Forwards each connection event to an inner listener that can be replaced at any time, and drops
 * events while that listener is null. onResume, onStartScan and onStopScan are not overridden.
 * They keep the interface defaults (onResume returns true) and never reach the inner listener.
 */
package com.brirotro.sdk.base;

import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.model.Device;

/**
 * A connection listener that a connector hands to the device handler: it passes every event on to
 * the listener of the app, which may be set or replaced at any time.
 */
public abstract class BaseConnector implements BluetoothConnectListener {

    /**
     * Volatile, so a listener set on one thread is seen by the threads that report events. It may
     * be null.
     */
    public volatile BluetoothConnectListener connectListener;

    /**
     * A null listener is accepted here. Events are then dropped until setConnectListener supplies
     * one.
     */
    public BaseConnector(BluetoothConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    public void setConnectListener(BluetoothConnectListener connectListener) {
        this.connectListener = connectListener;
    }

    @Override
    public void onStart(Device device) {
        // The field is read once into a local, so a concurrent setConnectListener(null) between
        // the check and the call cannot cause a NullPointerException. Every override below follows
        // this pattern.
        BluetoothConnectListener l = connectListener;
        if (l != null) l.onStart(device);
    }

    @Override
    public void onConnecting(Device device) {
        BluetoothConnectListener l = connectListener;
        if (l != null) l.onConnecting(device);
    }

    @Override
    public void onConnected(Device device) {
        BluetoothConnectListener l = connectListener;
        if (l != null) l.onConnected(device);
    }

    @Override
    public void onServiceReady(Device device) {
        BluetoothConnectListener l = connectListener;
        if (l != null) l.onServiceReady(device);
    }

    @Override
    public void onEnableNotify(Device device) {
        BluetoothConnectListener l = connectListener;
        if (l != null) l.onEnableNotify(device);
    }

    @Override
    public void onDeviceReady(Device device) {
        BluetoothConnectListener l = connectListener;
        if (l != null) l.onDeviceReady(device);
    }

    @Override
    public void onDisConnecting(Device device, boolean isForce) {
        BluetoothConnectListener l = connectListener;
        if (l != null) l.onDisConnecting(device, isForce);
    }

    @Override
    public void onDisconnected(Device device, boolean isForce) {
        BluetoothConnectListener l = connectListener;
        if (l != null) l.onDisconnected(device, isForce);
    }

    @Override
    public void onError(Device device, int code, String message) {
        BluetoothConnectListener l = connectListener;
        if (l != null) l.onError(device, code, message);
    }

    @Override
    public void onRetryConnect(Device device, int totalRetryCount, int currentCount, long delay) {
        BluetoothConnectListener l = connectListener;
        if (l != null) l.onRetryConnect(device, totalRetryCount, currentCount, delay);
    }

    @Override
    public void onTryReconnect(Device device) {
        BluetoothConnectListener l = connectListener;
        if (l != null) l.onTryReconnect(device);
    }

    @Override
    public void onTryRescanning(Device device) {
        BluetoothConnectListener l = connectListener;
        if (l != null) l.onTryRescanning(device);
    }
}
