/*
 * Runs DFU connections through the inherited connection code and passes connection events both to
 * the ConnectStateListener and to a ManualConnectListener it creates. Where a handler calls both,
 * the helper is called before the delegate, and ready and break events run the base handling
 * first.
 */
package com.brirotro.sdk.connect;

import com.brirotro.sdk.connection.ConnectionListener;
import com.brirotro.sdk.connection.ManualConnectListener;
import com.brirotro.sdk.log3.LogTool;
import com.brirotro.sdk.constant.LogTag;
import com.brirotro.sdk.device.BleBand;

public class DfuConnectPresenter extends BaseConnectState {
    public static ConnectState instance;
    /**
     * Created in the constructor, so each instance holds its own ManualConnectListener.
     */
    public ConnectionListener delegate;

    public DfuConnectPresenter(ConnectStateListener helper) {
        super(helper);
        delegate = new ManualConnectListener();
    }

    /**
     * The first helper passed wins; later calls return the cached instance and ignore their
     * argument.
     */
    public static ConnectState getInstance(ConnectStateListener helper) {
        if (instance == null) {
            instance = new DfuConnectPresenter(helper);
        }
        return instance;
    }

    @Override
    public void connect(BleBand bleDevice) {
        // A null device throws NullPointerException at this log call, before connectDevice is
        // reached.
        LogTool.logPrint(LogTag.DEFAULT, "[DfuConnectPresenter] to connect device, bleDevice is " + bleDevice.toString());
        connectDevice(bleDevice);
    }

    @Override
    public void onConnectStarted() {
        helper.onConnectStart();
        delegate.onConnectStart();
    }

    @Override
    public void onConnecting() {
        helper.onConnecting();
    }

    @Override
    public void onDiscoverFailed() {
        // A failed service discovery reaches the helper as reconnecting, which ConnectStateHelper
        // reports as a disconnect.
        helper.onReconnecting();
        delegate.onServiceDiscoveryFailed();
    }

    @Override
    public void onDisconnectHandled() {
        // This and onNotifyFailedHandled both tell the helper that notify enabling failed; only
        // the delegate call differs.
        helper.onNotifyEnableFailed();
        delegate.onHealthNotifyEnableFailed();
    }

    @Override
    public void onNotifyFailedHandled() {
        helper.onNotifyEnableFailed();
        delegate.onNotifyEnableFailed();
    }

    @Override
    public void onDeviceReady(BleBand bleDevice) {
        super.onDeviceReady(bleDevice);
        delegate.onConnectSuccess();
    }

    @Override
    public void onConnectBreak(int newBondState, int oldBondState) {
        super.onConnectBreak(newBondState, oldBondState);
        helper.onBondStateChanged(newBondState, oldBondState);
        delegate.onConnectionStateChanged(newBondState, oldBondState);
    }

    @Override
    public void onConnectionFailed(int gattErrorCode, int errorType) {
        helper.onAdapterDisabled(gattErrorCode, errorType);
        delegate.onGattError(gattErrorCode, errorType);
    }
}
