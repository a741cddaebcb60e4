package com.brirotro.sdk.common.ble.connect;

/**
 * Connection events of one device, by MAC address. isForce tells a disconnect that the app asked
 * for.
 */
public interface BleConnectListener {
    void onStart(String mac);

    void onConnecting(String mac);

    void onConnected(String mac);

    void onServiceReady(String mac);

    void onDisConnecting(String mac, boolean isForce);

    void onDisconnected(String mac, boolean isForce);

    void onError(String mac, int code, String msg);

    void onRetryConnect(String mac, int totalRetry, int current, long timeout);

    void onTryReconnect(String mac);

    void onTryScanning(String mac);
}
