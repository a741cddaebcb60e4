/*
 * Empty default handlers for scan and connection events, so a subclass overrides only those it
 * needs; DirectBleDeviceManager calls them from its BLE callbacks.
 */
package com.ellelor.communication.manager;

import java.util.Map;

/**
 * 扫描与连接事件的回调
 */
public abstract class DirectBleDeviceCallback {

    public void onScanFinished() {}

    public void onScanTimeout() {}

    public void onGattConnectSuccess(String mac, String name) {}

    public void onConnectSuccess(String mac, String name) {}

    public void onConnectFail(String mac, String name) {}

    public void onDisConnected(String mac, String name) {}

    public void onAuthFailed(String mac, String name) {}

    /**
     * advData holds isBound and, for KD-5811BT names, DeviceColor.
     */
    public void onScanResult(String mac, String name, int RSSI, Map<String, Object> advData) {}

}
