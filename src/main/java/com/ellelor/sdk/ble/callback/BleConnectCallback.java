package com.ellelor.sdk.ble.callback;

/**
 * Receives the connection states of a BLE device, each with its MAC and device type.
 */
public interface BleConnectCallback {

    void onConnectSuccess(String mac, String deviceType);

    void onGattConnectSuccess(String mac, String deviceType);

    void onConnectFail(String mac, String deviceType);

    void onDisConnected(String mac, String deviceType);

    void onAuthFailed(String mac, String deviceType);
}
