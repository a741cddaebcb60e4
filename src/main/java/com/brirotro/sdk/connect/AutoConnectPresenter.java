/*
 * Drives automatic reconnection to one target band address on top of the shared connect-state
 * base. A connect request either connects straight to the stored bound device or scans for the
 * target. A handled disconnect, a notify or service discovery failure, a GATT error, or a break
 * while auto connect is enabled each call tryReconnect, which starts ReconnectTimer; each retry
 * rescans. Device connection, readiness and every refusal end the loop through stopReconnect,
 * which clears both flags and stops scanning and the timer. Calling disconnect() makes the next
 * reconnect attempt refuse.
 */
package com.brirotro.sdk.connect;

import android.bluetooth.BluetoothAdapter;
import com.brirotro.sdk.bind.BindManager;
import com.brirotro.sdk.config.ConnectionSettings;
import com.brirotro.sdk.connection.AutoConnectListener;
import com.brirotro.sdk.connection.ConnectionListener;
import com.brirotro.sdk.constant.LogTag;
import com.brirotro.sdk.database.DeviceManager;
import com.brirotro.sdk.device.BleBand;
import com.brirotro.sdk.log3.LogTool;

/**
 * Connect state that reconnects automatically after the connection breaks.
 * After disconnect() has been called, no further reconnect is attempted.
 */
public class AutoConnectPresenter extends BaseConnectState {

    private static ConnectState reconnectTask;
    private String targetAddress = "";
    /**
     * True from an accepted connect request until stopReconnect runs, and used to drop overlapping
     * connect requests.
     */
    private boolean isAutoConnecting = false;
    /**
     * Set by disconnect() so that tryReconnect refuses; stopReconnect clears it again, so it only
     * covers the next reconnect attempt.
     */
    private boolean isInitiativeDisconnect = false;

    private ConnectionListener connectHelper;

    private AutoConnectPresenter(ConnectStateListener helper) {
        super(helper);
        connectHelper = new AutoConnectListener();
    }

    /**
     * The instance is created lazily with the helper of the first call, and the helper passed in
     * any later call is ignored.
     */
    public static ConnectState getInstance(ConnectStateListener helper) {
        if (reconnectTask == null) {
            reconnectTask = new AutoConnectPresenter(helper);
        }
        return reconnectTask;
    }

    /**
     * Does nothing here, because connectByAddress reports the start to both listeners itself.
     */
    @Override
    public void onConnectStarted() {
    }

    @Override
    public void onConnecting() {
    }

    /**
     * When ignoreDirectIfConnected is true, the scan path is taken even if the bound device has
     * the target address.
     */
    @Override
    public void connectByAddress(String address, boolean ignoreDirectIfConnected) {
        LogTool.logInfo(LogTag.CONNECT, "[AutoConnectPresenter] toConnectDevice()");
        if (isConnected()) {
            LogTool.logWarn(LogTag.CONNECT, "[AutoConnectPresenter] is on connected state, ignore this action!");
            return;
        }
        // A second request while a reconnect is running is dropped either way, and the warning is
        // only logged when no target scan is active.
        if (isAutoConnecting) {
            if (!TargetScanner.isScanning()) {
                LogTool.logWarn(LogTag.CONNECT, "[AutoConnectPresenter] isAutoConnecting = true, ignore this action!");
            }
            return;
        }

        LogTool.logInfo(LogTag.CONNECT, "[AutoConnectPresenter] to connect device, macAddress is " + address);

        helper.onConnectStart();
        connectHelper.onConnectStart();

        isAutoConnecting = true;
        targetAddress = address;

        // Example: with a bound device stored at AA:BB:CC:DD:EE:FF and that same address requested
        // with ignoreDirectIfConnected false, the device is connected without scanning; any other
        // address, or no bound device, goes to scanning.
        BleBand bleDevice = DeviceManager.getInstance().getBoundDevice();
        if (!ignoreDirectIfConnected && bleDevice != null && targetAddress.equals(bleDevice.address)) {
            LogTool.logInfo(LogTag.CONNECT, "[AutoConnectPresenter] try to connect straight.");
            helper.onConnecting();
            //如果存在，且绑定的设备是目标设备且已经绑定，则直接进行连接
            connectDevice(bleDevice);
        } else {
            LogTool.logInfo(LogTag.CONNECT, "[AutoConnectPresenter] to scan target device.");
            //如果不符合直连的条件，扫描连接
            ReconnectTimer.cancel();
            ScanManager.getInstance().stopScanDevices();
            scanTargetDevice();
        }
    }

    /**
     * Checks its preconditions in order before scanning. Every refusal ends the reconnect loop,
     * and all refusals except the already-connected case also report onConnectStop to the helper.
     */
    private void scanTargetDevice() {
        LogTool.logInfo(LogTag.CONNECT, "[AutoConnectPresenter] scanTargetDevice(), address is " + targetAddress);

        if (isConnected()) {
            LogTool.logWarn(LogTag.CONNECT, "[AutoConnectPresenter] scanTargetDevice() is refused, already connected to device");
            stopReconnect();
            return;
        }

        if (!BindManager.isBound()) {
            LogTool.logWarn(LogTag.CONNECT, "[AutoConnectPresenter]  scanTargetDevice() is refused, not bind");
            stopReconnect();
            helper.onConnectStop();
            return;
        }

        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            LogTool.logWarn(LogTag.CONNECT, "[AutoConnectPresenter]  scanTargetDevice() is refused, bluetooth switch is off");
            stopReconnect();
            helper.onConnectStop();
            return;
        }

        if (!BluetoothAdapter.checkBluetoothAddress(targetAddress)) {
            LogTool.logWarn(LogTag.CONNECT, "[AutoConnectPresenter]  scanTargetDevice() is refused, address is invalid");
            stopReconnect();
            helper.onConnectStop();
            return;
        }

        LogTool.logInfo(LogTag.CONNECT, "[AutoConnectPresenter] scanTargetDevice...");

        TargetScanner.scan(targetAddress, new TargetScanner.ScanCallback() {
            @Override
            public void onDeviceNotFound() {
                // Not finding the device only informs the listener and does not stop the reconnect
                // loop.
                connectHelper.onDeviceNotFound();
            }

            @Override
            public void onDeviceFound(BleBand bleDevice) {
                connectDevice(bleDevice);
            }

            @Override
            public void onScanFailed() {
                // A scan failure ends the loop and is reported to the helper as a connect failure.
                stopReconnect();
                helper.onConnectFailed();
            }

            @Override
            public boolean shouldConnectDirect(String address) {
                // The passed address is ignored; tryConnectDirect compares targetAddress with the
                // bound device and, on a match, starts the connection before returning true.
                return tryConnectDirect();
            }
        });
    }

    /**
     * Resets both flags and stops scanning, the retry timer and the target scanner; it runs on
     * success, on every refusal and when the timer expires.
     */
    private void stopReconnect() {
        LogTool.logWarn(LogTag.CONNECT, "[AutoConnectPresenter]  stop reconnect task");
        isAutoConnecting = false;
        isInitiativeDisconnect = false;
        ScanManager.getInstance().stopScanDevices();
        ReconnectTimer.cancel();
        TargetScanner.stop();
    }

    @Override
    public void onDisconnectHandled() {
        connectHelper.onHealthNotifyEnableFailed();
        tryReconnect();
    }

    @Override
    public void onConnectDevice(BleBand bleDevice) {
        super.onConnectDevice(bleDevice);
        LogTool.logInfo(LogTag.CONNECT, "[AutoConnectPresenter]  callOnInDfuMode");
        // Once the connect-device stage is reached, the reconnect loop ends.
        stopReconnect();
    }

    @Override
    public void onClose() {
        super.onClose();
        connectHelper.onConnectFinished();
    }

    @Override
    public void disconnect() {
        // Set before the base disconnect runs, so that any reconnect attempt which follows is
        // refused.
        isInitiativeDisconnect = true;
        LogTool.logInfo(LogTag.CONNECT, "[AutoConnectPresenter] to disconnect.");
        super.disconnect();
    }

    @Override
    public void onNotifyFailedHandled() {
        connectHelper.onNotifyEnableFailed();
        tryReconnect();
    }

    @Override
    public void onConnectBreak(int gattStatus, int newState) {
        super.onConnectBreak(gattStatus, newState);
        helper.onBondStateChanged(gattStatus, newState);
        connectHelper.onConnectionStateChanged(gattStatus, newState);
        // With auto connect turned off in settings, a break ends any running loop instead of
        // retrying.
        if (ConnectionSettings.getInstance().isAutoConnect()) {
            tryReconnect();
        } else {
            LogTool.logInfo(LogTag.CONNECT, "[AutoConnectPresenter]  isAutoConnectIfBreak = false");
            //如果不需要丢失连接重连，则停止重连
            stopReconnect();
        }
    }


    @Override
    public void onConnectionFailed(int status, int newState) {
        connectHelper.onGattError(status, newState);
        tryReconnect();
    }

    @Override
    public void onDeviceReady(BleBand bleDevice) {
        super.onDeviceReady(bleDevice);
        connectHelper.onConnectSuccess();
        LogTool.logInfo(LogTag.CONNECT, "[AutoConnectPresenter]  callOnConnectedAndReady");
        stopReconnect();
    }

    @Override
    public void onDiscoverFailed() {
        connectHelper.onServiceDiscoveryFailed();
        tryReconnect();
    }

    /**
     * Refuses and ends the loop after a user-initiated disconnect or when Bluetooth is off.
     * Otherwise it reports the disconnect and starts the retry timer.
     */
    private void tryReconnect() {
        if (isInitiativeDisconnect) {
            LogTool.logWarn(LogTag.CONNECT, "[AutoConnectPresenter]  tryReconnect() is refused, mIsInitiativeDisConnect = true");
            stopReconnect();
            return;
        }

        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            LogTool.logWarn(LogTag.CONNECT, "[AutoConnectPresenter]  tryReconnect() is refused, bluetooth switch is off");
            stopReconnect();
            return;
        }

        helper.onDisconnected();

        ReconnectTimer.start(new ReconnectTimer.Callback() {
            @Override
            public void onRetry() {
                // Each retry goes back through scanTargetDevice and all of its precondition
                // checks.
                scanTargetDevice();
            }

            @Override
            public void onExpired() {
                // When the retries run out, the helper is told the connection is lost and all
                // reconnect state is reset.
                helper.onConnectionLost();
                stopReconnect();
            }
        });
    }

    /**
     * Returns false with no side effects when there is no bound device or its address differs from
     * targetAddress.
     */
    private boolean tryConnectDirect() {
        LogTool.logInfo(LogTag.CONNECT, "[AutoConnectPresenter] try To Connect Direct");

        BleBand bleDevice = DeviceManager.getInstance().getBoundDevice();
        if (bleDevice != null && targetAddress.equals(bleDevice.address)) {
            //如果存在，且绑定的设备是目标设备且已经绑定，则直接进行连接
            connectDevice(bleDevice);
            return true;
        }
        return false;
    }
}
