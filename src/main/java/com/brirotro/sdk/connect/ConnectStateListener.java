/*
 * Combines connection callbacks with the control calls ConnectStateHelper implements, so a state
 * holds one object that both receives its events and can start, stop or query connections.
 */
package com.brirotro.sdk.connect;

import com.brirotro.sdk.device.BleBand;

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

    /**
     * In ConnectStateHelper this starts an auto-connect to the bound address when Bluetooth is on
     * and the DFU state is not current.
     */
    void onPhoneBlueToothSwitchOpen();

    void onConnectTimeout();

    void onConnectStart();

    String getAddress();

    void connectDfu(BleBand bleDevice);

    void disconnectIfConnected();

    void disconnect();

    void connectByAddress(String address);

    void connectWithTimeout(BleBand bleDevice, long timeoutMs);

    void onDeviceFound(BleBand bleDevice);

    void onBondStateChanged(int newState, int oldState);

    void onAdapterDisabled(int gattErrorCode, int errorType);

    boolean isConnected();

    void onNotifyEnableFailed();

    void write(byte[] response);

    void connect(BleBand bleDevice);

    void onConnectionLost();

    void onConnectStop();

    void onConnectFailed();

    void onConnectSuccess();
}
