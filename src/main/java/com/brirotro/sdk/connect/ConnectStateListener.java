package com.brirotro.sdk.connect;

import com.brirotro.sdk.device.BleDevice2;

/**
 * ConnectStateHelper turns most events into ConnectionStatusReporter calls; onReconnecting,
 * onConnectTimeout, onConnectionLost, onConnectStop, onConnectFailed, onNotifyEnableFailed and
 * onAdapterDisabled all report disconnected.
 */
public interface ConnectStateListener {

    void onConnecting();

    void onDisconnected();

    void onConnectPrepare();

    void onReconnecting();

    void onPhoneBlueToothSwitchOpen();

    void onConnectTimeout();

    void onConnectStart();

    String getAddress();

    void connectDfu(BleDevice2 bleDevice);

    void disconnectIfConnected();

    void disconnect();

    void connectByAddress(String address);

    void connectWithTimeout(BleDevice2 bleDevice, long timeoutMs);

    void onDeviceFound(BleDevice2 bleDevice);

    void onBondStateChanged(int newState, int oldState);

    void onAdapterDisabled(int gattErrorCode, int errorType);

    boolean isConnected();

    void onNotifyEnableFailed();

    void write(byte[] response);

    void connect(BleDevice2 bleDevice);

    void onConnectionLost();

    void onConnectStop();

    void onConnectFailed();

    void onConnectSuccess();
}
