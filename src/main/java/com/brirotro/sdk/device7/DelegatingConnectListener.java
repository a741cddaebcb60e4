/*
 * Forwards each overridden BluetoothConnectListener callback to a replaceable inner listener,
 * passing every argument through unchanged. While no inner listener is set, each callback is
 * dropped, so the target can be swapped or cleared without re-registering this wrapper.
 */
package com.brirotro.sdk.device7;

import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.model.Device;

public class DelegatingConnectListener implements BluetoothConnectListener {
    /**
     * May be null at any time; null means callbacks are ignored rather than failing.
     */
    public BluetoothConnectListener listener;

    /**
     * The new listener receives every callback made after this call; passing null silences the
     * wrapper.
     */
    public void setListener(BluetoothConnectListener listener) {
        this.listener = listener;
    }

    public DelegatingConnectListener(BluetoothConnectListener listener) {
        this.listener = listener;
    }
    /**
     * Leaves the listener null until setListener is called, so events arriving before that are
     * lost.
     */
    public DelegatingConnectListener() {
    }

    public BluetoothConnectListener getListener() {
        return listener;
    }

    @Override
    public void onConnected(Device device) {
        if (listener == null) return;
        listener.onConnected(device);
    }

    @Override
    public void onConnecting(Device device) {
        if (listener == null) return;
        listener.onConnecting(device);
    }

    @Override
    public void onDeviceReady(Device device) {
        if (listener == null) return;
        listener.onDeviceReady(device);
    }

    /**
     * isForce is passed through unchanged so the inner listener can tell a forced disconnect from
     * a normal one.
     */
    @Override
    public void onDisConnecting(Device device, boolean isForce) {
        if (listener == null) return;
        listener.onDisConnecting(device, isForce);
    }

    @Override
    public void onDisconnected(Device device, boolean isForce) {
        if (listener == null) return;
        listener.onDisconnected(device, isForce);
    }

    @Override
    public void onEnableNotify(Device device) {
        if (listener == null) return;
        listener.onEnableNotify(device);
    }

    @Override
    public void onError(Device device, int code, String errMsg) {
        if (listener == null) return;
        listener.onError(device, code, errMsg);
    }

    /**
     * This is the only callback that returns a value: with no listener it reports true, otherwise
     * the inner listener's answer is returned as is.
     */
    @Override
    public boolean onResume(Device device) {
        if (listener == null) return true;
        return listener.onResume(device);
    }

    /**
     * Retry totals, the current attempt and the delay reach the inner listener unchanged.
     */
    @Override
    public void onRetryConnect(Device device, int totalRetryCount, int currentCount, long delay) {
        if (listener == null) return;
        listener.onRetryConnect(device, totalRetryCount, currentCount, delay);
    }

    @Override
    public void onServiceReady(Device device) {
        if (listener == null) return;
        listener.onServiceReady(device);
    }

    @Override
    public void onStart(Device device) {
        if (listener == null) return;
        listener.onStart(device);
    }

    @Override
    public void onStartScan(Device device) {
        if (listener == null) return;
        listener.onStartScan(device);
    }

    @Override
    public void onStopScan(Device device) {
        if (listener == null) return;
        listener.onStopScan(device);
    }

    @Override
    public void onTryReconnect(Device device) {
        if (listener == null) return;
        listener.onTryReconnect(device);
    }

    @Override
    public void onTryRescanning(Device device) {
        if (listener == null) return;
        listener.onTryRescanning(device);

    }
}
