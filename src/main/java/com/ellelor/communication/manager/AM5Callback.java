package com.ellelor.communication.manager;

import com.brirotro.sdk.device.BleDevice2;

/**
 * Receives the AM5 band's scan, connection, pairing and binding events.
 */
public interface AM5Callback {

    void onScanStart();

    void onFindDevice(BleDevice2 device);

    void onScanFinished();

    void onConnectStart();

    void onConnecting(BleDevice2 device);

    void onConnectSuccess(BleDevice2 device);

    void onConnectFailed(BleDevice2 device);

    void onConnectBreak(BleDevice2 device);

    void onInDfuMode(BleDevice2 device);

    void onInitCompleted();

    void onNeedAuth();

    void onAuthSuccess();

    void onAuthFailed();

    void onAuthReject();

    void onAuthCancel();

    void onBindSuccess();

    void onBindFailed();
}
