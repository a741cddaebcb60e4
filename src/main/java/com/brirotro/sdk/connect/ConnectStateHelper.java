/*
 * Routes connection requests to one of three state singletons and turns listener events into
 * ConnectionStatusReporter calls. connect and connectWithTimeout select StraightConnectPresenter,
 * connectDfu selects DfuConnectPresenter, and connectByAddress or a Bluetooth switch event selects
 * AutoConnectPresenter. The choice is kept in currentState, which getAddress, isConnected, write
 * and both disconnect methods then act on. Until a connect method has run, getAddress returns "",
 * isConnected returns false, and write and the disconnect methods do nothing.
 */
package com.brirotro.sdk.connect;

import android.bluetooth.BluetoothAdapter;
import android.text.TextUtils;
import com.brirotro.sdk.timeout.AppExecutor;
import com.brirotro.sdk.callback4.ConnectionStatusReporter;
import com.brirotro.sdk.log3.LogTool;
import com.brirotro.sdk.bind.BindManager;
import com.brirotro.sdk.device.BleBand;

public class ConnectStateHelper implements ConnectStateListener {
    /**
     * Created on the first getInstance call and reused after that; the field is public and typed
     * as the interface.
     */
    public static ConnectStateListener instance;

    /**
     * Null until a connect method runs; each connect method overwrites it with the state that
     * method uses.
     */
    public ConnectState currentState;

    public static ConnectStateListener getInstance() {
        if (instance == null) {
            instance = new ConnectStateHelper();
        }
        return instance;
    }

    @Override
    public void onConnecting() {
        ConnectionStatusReporter.reportConnecting();
    }

    @Override
    public void onDisconnected() {
        ConnectionStatusReporter.reportDisconnected();
    }

    @Override
    public void onConnectPrepare() {
        ConnectionStatusReporter.reportConnectStart();
    }

    /**
     * Reconnecting is reported to ConnectionStatusReporter as a disconnect, not as connecting.
     */
    @Override
    public void onReconnecting() {
        ConnectionStatusReporter.reportDisconnected();
    }

    @Override
    public void onPhoneBlueToothSwitchOpen() {
        // While the DFU state is current, the switch event does not start an auto-connect.
        if(currentState instanceof DfuConnectPresenter) {
            return;
        }
        // Each guard logs and stops: Bluetooth must be enabled, a device bound, and its MAC
        // address non-empty.
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            LogTool.logError("ConnectStateHelper", "[onPhoneBlueToothSwitchOpen()] phone bluetooth switch is closed.");
        } else if (!BindManager.isBound()) {
            LogTool.logError("ConnectStateHelper", "[onPhoneBlueToothSwitchOpen()] failed, is not bind!");
        } else if (TextUtils.isEmpty(BindManager.getMacAddress())) {
            LogTool.logError("ConnectStateHelper", "[onPhoneBlueToothSwitchOpen()] failed, mac address is empty");
        } else {
            // The connect runs on AppExecutor and reads the MAC address again there, passing
            // solidScan true, where connectByAddress passes false.
            AppExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    connectViaHelper(ConnectStateHelper.this, BindManager.getMacAddress(), true);
                }
            });
        }
    }

    @Override
    public void onConnectTimeout() {
        ConnectionStatusReporter.reportDisconnected();
    }

    @Override
    public void onConnectStart() {
        ConnectionStatusReporter.reportConnectStart();
    }

    @Override
    public String getAddress() {
        if (currentState != null) {
            return currentState.getAddress();
        }
        return "";
    }

    @Override
    public void connectDfu(BleBand bleDevice) {
        // getInstance keeps the helper from its first call, so a different helper passed later is
        // not stored.
        currentState = DfuConnectPresenter.getInstance(this);
        currentState.connect(bleDevice);
    }

    @Override
    public void disconnectIfConnected() {
        if (currentState != null) {
            // Disconnects only when the current state reports a connection, unlike disconnect,
            // which calls through regardless.
            if (currentState.isConnected()) {
                currentState.disconnect();
            }
        }
    }

    @Override
    public void disconnect() {
        if (currentState != null) {
            currentState.disconnect();
        }
    }

    @Override
    public void connectByAddress(String address) {
        startConnectByAddress(address, false);
    }

    @Override
    public void connectWithTimeout(BleBand bleDevice, long timeoutMs) {
        currentState = StraightConnectPresenter.getInstance(this);
        currentState.connectWithTimeout(bleDevice, timeoutMs);
    }

    @Override
    public void onDeviceFound(BleBand bleDevice) {
        ConnectionStatusReporter.reportDeviceFound(bleDevice);
    }

    @Override
    public void onBondStateChanged(int newState, int oldState) {
        // The bond state values are not passed on to the reporter.
        ConnectionStatusReporter.reportBondStateChanged();
    }

    @Override
    public void onAdapterDisabled(int gattErrorCode, int errorType) {
        // The error code and type are dropped; only a disconnect is reported.
        ConnectionStatusReporter.reportDisconnected();
    }

    @Override
    public boolean isConnected() {
        if (currentState == null) {
            return false;
        }
        return currentState.isConnected();
    }

    @Override
    public void onNotifyEnableFailed() {
        ConnectionStatusReporter.reportDisconnected();
    }

    @Override
    public void write(byte[] response) {
        if (currentState != null) {
            currentState.write(response);
        }
    }

    @Override
    public void connect(BleBand bleDevice) {
        currentState = StraightConnectPresenter.getInstance(this);
        currentState.connect(bleDevice);
    }

    @Override
    public void onConnectionLost() {
        ConnectionStatusReporter.reportDisconnected();
    }

    @Override
    public void onConnectStop() {
        ConnectionStatusReporter.reportDisconnected();
    }

    @Override
    public void onConnectFailed() {
        ConnectionStatusReporter.reportDisconnected();
    }

    @Override
    public void onConnectSuccess() {
        ConnectionStatusReporter.reportConnected();
    }

    public final void startConnectByAddress(String address, boolean solidScan) {
        currentState = AutoConnectPresenter.getInstance(this);
        currentState.connectByAddress(address, solidScan);
    }

    /**
     * Static entry used by the Runnable in onPhoneBlueToothSwitchOpen; it calls
     * startConnectByAddress on the given helper.
     */
    public static void connectViaHelper(ConnectStateHelper connectStateHelper, String address, boolean solidScan) {
        connectStateHelper.startConnectByAddress(address, solidScan);
    }
}
