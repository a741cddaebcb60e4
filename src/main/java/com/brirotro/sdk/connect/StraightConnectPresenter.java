/*
 * Connects straight to a given band through the shared base and reports each connection event to
 * both the helper and a ManualConnectListener, without retrying on failure. The only hand-off to
 * automatic connection is a connection break, which calls BindManager.startAutoConnect. It does so
 * only when a device is bound, disconnect() was not called since the last start, and auto connect
 * is enabled in settings.
 */
package com.brirotro.sdk.connect;

import com.brirotro.sdk.bind.BindManager;
import com.brirotro.sdk.config.ConnectionSettings;
import com.brirotro.sdk.connection.ConnectionListener;
import com.brirotro.sdk.connection.ManualConnectListener;
import com.brirotro.sdk.constant.LogTag;
import com.brirotro.sdk.device.BleBand;
import com.brirotro.sdk.log3.LogTool;

/**
 * Connect state that connects straight to the given device and runs no reconnect loop of its own.
 */
public class StraightConnectPresenter extends BaseConnectState {

    public static ConnectState instance;

    /**
     * Set by disconnect() and cleared only when a new connection starts, so a break that follows a
     * user disconnect never starts automatic connection.
     */
    private boolean initiativeDisconnect = false;

    private ConnectionListener straightConnector;

    private StraightConnectPresenter(ConnectStateListener helper) {
        super(helper);
        straightConnector = new ManualConnectListener();
    }

    /**
     * The instance is created lazily with the helper of the first call, and the helper passed in
     * any later call is ignored.
     */
    public static ConnectState getInstance(ConnectStateListener helper) {
        if (instance == null) {
            instance = new StraightConnectPresenter(helper);
        }
        return instance;
    }

    @Override
    public void onConnectStarted() {
        initiativeDisconnect = false;
        helper.onConnectStart();
        straightConnector.onConnectStart();
    }

    /**
     * bleDevice must not be null, since its toString is called while logging.
     */
    @Override
    public void connect(final BleBand bleDevice) {
        LogTool.logInfo(LogTag.CONNECT, "[StraightConnectPresenter] to connect device, " +
                "bleDevice is " + bleDevice.toString());
        connectDevice(bleDevice);
    }

    @Override
    public void connectWithTimeout(final BleBand bleDevice, long timeoutMillis) {
        LogTool.logInfo(LogTag.CONNECT, "[StraightConnectPresenter] to connect device, " +
                "bleDevice is " + bleDevice.toString());
        connectDeviceWithTimeout(bleDevice, timeoutMillis);
    }

    @Override
    public void onConnecting() {
        helper.onConnecting();
    }

    @Override
    public void onDisconnectHandled() {
        helper.onNotifyEnableFailed();
        straightConnector.onHealthNotifyEnableFailed();
    }

    @Override
    public void onConnectBreak(int gattStatus, int newState) {
        super.onConnectBreak(gattStatus, newState);
        helper.onBondStateChanged(gattStatus, newState);
        straightConnector.onConnectionStateChanged(gattStatus, newState);
        // Example: if the device is bound, the break was not user-initiated and auto connect is
        // on, automatic connection starts; if any of the three conditions fails, the break is only
        // reported.
        if (BindManager.isBound()) {
            if (!initiativeDisconnect) {
                // check settings
                if (ConnectionSettings.getInstance().isAutoConnect()) {
                    BindManager.startAutoConnect();
                }
            }
        }
    }

    /**
     * Connection, notify and discovery failures in this state are only reported to the two
     * listeners, and nothing retries them.
     */
    @Override
    public void onConnectionFailed(int status, int newState) {
        helper.onAdapterDisabled(status, newState);
        straightConnector.onGattError(status, newState);
    }

    @Override
    public void disconnect() {
        initiativeDisconnect = true;
        super.disconnect();
    }

    @Override
    public void onNotifyFailedHandled() {
        helper.onNotifyEnableFailed();
        straightConnector.onNotifyEnableFailed();
    }

    @Override
    public void onDiscoverFailed() {
        helper.onReconnecting();
        straightConnector.onServiceDiscoveryFailed();
    }

    @Override
    public void onClose() {
        super.onClose();
        straightConnector.onConnectFinished();
    }

    @Override
    public void onDeviceReady(BleBand bleDevice) {
        super.onDeviceReady(bleDevice);
        straightConnector.onConnectSuccess();
    }
}
