package com.ellelor.communication.manager;

import com.brirotro.sdk.u5.vva;

/**
 * Receives the AM5 band's scan, connection, pairing and binding events.
 */
public interface AM5Callback {

    void onScanStart();

    void onFindDevice(vva device);

    void onScanFinished();

    void onConnectStart();

    void onConnecting(vva device);

    void onConnectSuccess(vva device);

    void onConnectFailed(vva device);

    void onConnectBreak(vva device);

    void onInDfuMode(vva device);

    void onInitCompleted();

    void onNeedAuth();

    void onAuthSuccess();

    void onAuthFailed();

    void onAuthReject();

    void onAuthCancel();

    void onBindSuccess();

    void onBindFailed();
}
