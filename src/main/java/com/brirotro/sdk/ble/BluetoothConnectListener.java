package com.brirotro.sdk.ble;

import com.brirotro.sdk.model.Device;

/**
 * Hears the steps of a device connection, from the start through service discovery and
 * notification set-up to ready, and its disconnects, errors, retries and reconnect scans. A
 * listener overrides the steps it needs.
 */
public interface BluetoothConnectListener {
    default void onStart(Device device) {
    }

    default void onConnecting(Device device) {
    }

    default void onConnected(Device device) {
    }

    default void onServiceReady(Device device) {
    }

    default void onEnableNotify(Device device) {
    }

    default void onDeviceReady(Device device) {
    }

    default void onDisConnecting(Device device, boolean isForce) {
    }

    default void onDisconnected(Device device, boolean isForce) {
    }

    default void onError(Device device, int code, String message) {
    }

    /** Asked before a lost device is connected again; true lets the reconnect go on. */
    default boolean onResume(Device device) {
        return true;
    }

    default void onRetryConnect(Device device, int totalRetryCount, int currentCount, long delay) {
    }

    default void onStartScan(Device device) {
    }

    default void onStopScan(Device device) {
    }

    default void onTryReconnect(Device device) {
    }

    default void onTryRescanning(Device device) {
    }
}
