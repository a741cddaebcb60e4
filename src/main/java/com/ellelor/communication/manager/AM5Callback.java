/*
 * Declares the events an AM5 band reports, in four groups: scanning, the connection state of a
 * BleBand, DFU mode and init, and the authorization and binding outcomes; the interface does
 * nothing itself.
 */
package com.ellelor.communication.manager;

import com.brirotro.sdk.device.BleBand;

/**
 * Receives the AM5 band's scan, connection, pairing and binding events.
 */
public interface AM5Callback {

    void onScanStart();

    void onFindDevice(BleBand device);

    void onScanFinished();

    void onConnectStart();

    void onConnecting(BleBand device);

    void onConnectSuccess(BleBand device);

    void onConnectFailed(BleBand device);

    void onConnectBreak(BleBand device);

    void onInDfuMode(BleBand device);

    void onInitCompleted();

    void onNeedAuth();

    void onAuthSuccess();

    void onAuthFailed();

    void onAuthReject();

    void onAuthCancel();

    void onBindSuccess();

    void onBindFailed();
}
