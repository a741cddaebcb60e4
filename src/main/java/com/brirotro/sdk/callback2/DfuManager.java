/*
 * Runs one firmware upgrade at a time through the Nordic DFU library. startDfu validates the
 * config, then either switches the bound device into DFU mode or scans for it and connects first.
 * Once the device is ready, startDfuTransfer starts DfuService with the zip and relays library
 * events through progressListener to upgradeListener. Completion goes to ResultChecker. Errors and
 * monitor timeouts schedule a delayed restart, retried up to MAX_RETRY_TIMES. All of this shares
 * isDoing, the retry counters, shouldRestart and the pending mainHandler posts, and reset clears
 * them.
 */
package com.brirotro.sdk.callback2;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brirotro.sdk.ble.dfu.DfuService;
import com.brirotro.sdk.bind.BindManager;
import com.brirotro.sdk.database.DeviceManager;
import com.brirotro.sdk.device.BleBand;
import com.brirotro.sdk.facade.SdkApp;
import com.brirotro.sdk.log3.LogTool;
import com.brirotro.sdk.step.DeviceConnector;
import com.brirotro.sdk.step.DeviceScanner;
import com.brirotro.sdk.step.DfuModeSwitcher;
import com.brirotro.sdk.step.RestartWaiter;
import com.brirotro.sdk.step.ResultChecker;
import com.brirotro.sdk.timeout.AppExecutor;
import com.brirotro.sdk.trigger.DfuModeTrigger;
import com.brirotro.sdk.upgrade.DfuTask;
import com.brirotro.sdk.upgrade.UpgradeCallback;
import com.brirotro.sdk.upgrade.UpgradeMonitor;
import com.brirotro.sdk.upgrade.UpgradeSession;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class DfuManager {

    public static DfuManager instance = new DfuManager();

    /**
     * Set only by checkConfig once every required field is present. Scanning, direct connect and
     * the transfer all read the MAC address from it.
     */
    public DfuConfig config;
    /**
     * True from a successful startDfu until reset. It makes a second startDfu fail, and it turns
     * cancelUpgrade, abortUpgrade, handleNoResponse and retryUpgrade into no-ops once the session
     * has ended.
     */
    public boolean isDoing = false;

    /**
     * Both are replaced on every startDfu call and are never nulled by reset. Callers can
     * therefore still notify them after resetting, and progressListener callbacks dereference them
     * without checks.
     */
    public UpgradeCallback upgradeListener;
    public DfuTask dfuTask;


    /**
     * Each step helper is released before being replaced, and releaseTasks releases and nulls all
     * five.
     */
    public DeviceConnector deviceConnector;
    public DfuModeSwitcher dfuModeSwitcher;
    public DeviceScanner deviceScanner;
    public RestartWaiter restartWaiter;
    public ResultChecker resultChecker;

    /**
     * retryCount is advanced in retryUpgrade and checked against MAX_RETRY_TIMES. scanRetryCount
     * is advanced by canRetryScan. Both return to zero only in reset.
     */
    public int retryCount = 0;
    public static final int MAX_RETRY_TIMES = 6;
    public int scanRetryCount = 0;
    public int restartCount = 0;

    /**
     * Cleared by cancelUpgrade, so an abort reported by the library ends the session instead of
     * scheduling a restart. reset sets it back to true.
     */
    public boolean shouldRestart = true;

    /**
     * Every delayed cancel and restart step is posted here. reset removes all pending posts, so a
     * session that has already ended cannot fire a stale retry.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public static DfuManager getInstance() {
        return instance;
    }

    /**
     * Registered in startDfuTransfer. It is unregistered on completion, in reset and in
     * prepareRestart. Lifecycle events only log and call dfuTask.refresh() on the monitor that
     * startDfuTransfer started.
     */
    public DfuProgressListener progressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnected(String deviceAddress) {
            LogTool.logPrint(DfuTag.TAG, "[DFUManager:DfuProgressListener] onDeviceConnected");
            dfuTask.refresh();
        }

        @Override
        public void onDeviceConnecting(String deviceAddress) {
            LogTool.logPrint(DfuTag.TAG, "[DFUManager:DfuProgressListener] onDeviceConnecting");
            dfuTask.refresh();
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            LogTool.logPrint(DfuTag.TAG, "[DFUManager:DfuProgressListener] onDeviceDisconnected");
            dfuTask.refresh();
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            LogTool.logPrint(DfuTag.TAG, "[DFUManager:DfuProgressListener] onDeviceDisconnecting");
            dfuTask.refresh();
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            // Without a user cancel, an abort counts as a failed attempt and is retried. After
            // cancelUpgrade it completes the cancel at once rather than waiting for the 10 second
            // fallback.
            if (shouldRestart) {
                LogTool.logError(DfuTag.TAG, "[DFUManager:DfuProgressListener] onDfuAborted by nodic-dfu-lib");
                dfuTask.stop();
                scheduleRestart();
            } else {
                LogTool.logPrint(DfuTag.TAG, "[DFUManager:DfuProgressListener] onDfuAborted");
                abortUpgrade();
            }
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            LogTool.logPrint(DfuTag.TAG, "[DFUManager:DfuProgressListener] onDfuCompleted");

            // Reports 100 here because onProgressChanged forwards only values up to 99. The
            // listener is unregistered before the result check, so the library's later events do
            // not reach this session.
            upgradeListener.onProgress(100);
            dfuTask.stop();
            DfuServiceListenerHelper.unregisterProgressListener(AppExecutor.getContext(), this);

            checkDfuResult(deviceAddress);
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            LogTool.logPrint(DfuTag.TAG, "[DFUManager:DfuProgressListener] onDfuProcessStarted");
            dfuTask.refresh();
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            LogTool.logPrint(DfuTag.TAG, "[DFUManager:DfuProgressListener] onDfuProcessStarting");
            dfuTask.refresh();
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            LogTool.logPrint(DfuTag.TAG, "[DFUManager:DfuProgressListener] onEnablingDfuMode");
            dfuTask.refresh();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            LogTool.logError(DfuTag.TAG, "[DFUManager:DfuProgressListener] error=" + error + ", errorType=" + errorType + "," + message);
            // The monitor is stopped first so it cannot also report noResponse for the same failed
            // attempt. handleError then decides between ending the upgrade and restarting it.
            dfuTask.stop();

            handleError(error, errorType, message);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            LogTool.logPrint(DfuTag.TAG, "[DFUManager:DfuProgressListener] onFirmwareValidating");
            dfuTask.refresh();
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            LogTool.logPrint(DfuTag.TAG, "[DFUManager:DfuProgressListener] onProgressChanged, progress = " + percent);
            // Holds 100 back until onDfuCompleted. A transfer that reaches 100 percent and then
            // fails never shows as finished.
            if (percent <= 99) {
                upgradeListener.onProgress(percent);
            }
            dfuTask.refresh();
        }
    };

    /**
     * Full teardown used on failure, success and abort. It clears the counters and pending posts,
     * restores shouldRestart, releases the step helpers, unregisters the listener and stops
     * DfuService. It does not notify upgradeListener; callers do that afterwards.
     */
    public final void reset() {
        LogTool.logPrint(DfuTag.TAG, "[DFUManager] release");

        isDoing = false;
        retryCount = 0;
        restartCount = 0;
        scanRetryCount = 0;
        mainHandler.removeCallbacksAndMessages(null);

        shouldRestart = true;
        releaseTasks();
        DfuServiceListenerHelper.unregisterProgressListener(AppExecutor.getContext(), progressListener);
        stopDfuService();
    }

    /**
     * Lighter teardown between attempts. It keeps isDoing and the retry counters so retryUpgrade
     * can continue. It sends the cancel broadcast but leaves the service running; scheduleRestart
     * stops the service 15 seconds later.
     */
    public final void prepareRestart() {
        LogTool.logWarn(DfuTag.TAG, "[DFUManager] release to prepare to restart");
        releaseTasks();
        DfuServiceListenerHelper.unregisterProgressListener(AppExecutor.getContext(), progressListener);
        sendCancelBroadcast();
    }

    private DeviceScanner.DeviceScannerListener scannerListener = new DeviceScanner.DeviceScannerListener() {
        @Override
        public void onDeviceFound(BleBand bleDevice) {
            DfuManager.this.onDeviceFound(bleDevice);
        }

        @Override
        public void onScanFailed() {
            // With Bluetooth off the upgrade fails at once. Otherwise canRetryScan is counted
            // first, and only within that allowance is a direct connect tried. If no direct
            // connect starts, the upgrade fails as device not found. The count increases even when
            // the direct connect is not possible.
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                if (canRetryScan()) {
                    if (tryConnectDirect(config.getMacAddress())) {
                        return;
                    }
                }
                onUpgradeFailed();
                upgradeListener.onDeviceNotFound();
            } else {
                onUpgradeFailed();
                upgradeListener.onBluetoothDisabled();
            }
        }

        @Override
        public void startDfuTransfer() {
            DfuManager.this.startDfuTransfer();
        }

        // Reuses the bound connection when there is one. Otherwise it connects to the scanned
        // device, and the connector's onConnectSuccess leads back to enterDfuMode.
        @Override
        public void enterDfuMode(BleBand bleDevice) {
            if (BindManager.isConnected()) {
                DfuManager.this.enterDfuMode();
            } else {
                DfuManager.this.onDeviceFound(bleDevice);
            }
        }
    };

    /**
     * Releases any earlier scanner so only one scan reports to scannerListener.
     */
    public final void scanTargetDevice() {
        LogTool.logPrint(DfuTag.TAG, "[DFUManager] to scan target dfu Device.");

        if (deviceScanner != null) {
            deviceScanner.release();
        }
        deviceScanner = new DeviceScanner();
        deviceScanner.startScan(scannerListener, config.getMacAddress());
    }

    /**
     * Each helper is nulled after release, so calling this again or calling reset skips helpers
     * that are already gone.
     */
    public final void releaseTasks() {
        if (resultChecker != null) {
            resultChecker.release();
            resultChecker = null;
        }

        if (deviceConnector != null) {
            deviceConnector.release();
            deviceConnector = null;
        }

        if (dfuModeSwitcher != null) {
            dfuModeSwitcher.release();
            dfuModeSwitcher = null;
        }

        if (deviceScanner != null) {
            deviceScanner.release();
            deviceScanner = null;
        }

        if (restartWaiter != null) {
            restartWaiter.release();
            restartWaiter = null;
        }
    }

    public final void stopDfuService() {
        Intent intent = new Intent(AppExecutor.getContext(), DfuService.class);
        AppExecutor.getContext().stopService(intent);
    }

    private RestartWaiter.RestartWaiterListener restartWaiterListener = new RestartWaiter.RestartWaiterListener() {
        @Override
        public void startDfuTransfer() {
            DfuManager.this.startDfuTransfer();
        }
    };

    /**
     * After a switch over the bound connection, the transfer starts only once RestartWaiter
     * reports back through restartWaiterListener.
     */
    public final void waitForDeviceRestart() {
        if (restartWaiter != null) {
            restartWaiter.release();
        }
        restartWaiter = new RestartWaiter();
        restartWaiter.start(restartWaiterListener);
    }

    /**
     * On success, a device that is still bound waits for its restart, and an unbound one starts
     * the transfer directly. A refused switch ends the upgrade, and a broken link falls back to
     * scanning.
     */
    public final void enterDfuMode() {
        LogTool.logPrint(DfuTag.TAG, "[DFUManager] to enter dfu mode");

        if (dfuModeSwitcher != null) {
            dfuModeSwitcher.release();
        }
        dfuModeSwitcher = new DfuModeSwitcher();
        dfuModeSwitcher.start(new DfuModeSwitcher.DfuModeSwitcherListener() {
            @Override
            public void onSuccess() {
                upgradeListener.onDfuModeEntered();
                if (BindManager.isConnected()) {
                    waitForDeviceRestart();
                } else {
                    startDfuTransfer();
                }
            }

            @Override
            public void onFailed(String message) {
                onUpgradeFailed();
                upgradeListener.onEnterDfuModeFailed(message);
            }

            @Override
            public void onConnectBreak() {
                scanTargetDevice();
            }
        });
    }

    public final void startDfuTransfer() {
        LogTool.logPrint(DfuTag.TAG, "[DFUManager] upgrade...");
        // Registered before the service starts so that the first events from the service reach
        // progressListener.
        DfuServiceListenerHelper.registerProgressListener(AppExecutor.getContext(), progressListener);

        DfuServiceInitiator starter = new DfuServiceInitiator(config.getMacAddress());
        starter.setDisableNotification(true);

        //ota File Path
        starter.setZip(config.getFilePath());

        // Packet receipt notifications are enabled only for a positive value. For example, 12
        // turns them on with 12 passed to the library. Zero or a negative value leaves the
        // library's default unchanged.
        if (config.getPacketsReceiptValue() > 0) {
            starter.setPacketsReceiptNotificationsEnabled(true);
            starter.setPacketsReceiptNotificationsValue(config.getPacketsReceiptValue());
        }

        starter.start(AppExecutor.getContext(), DfuService.class);

        DfuServiceInitiator.createDfuNotificationChannel(SdkApp.getApplication());

        // The monitor's noResponse callback leads to handleNoResponse and then a scheduled
        // restart.
        this.dfuTask.start(new UpgradeMonitor.UpgradeMonitorListener() {
            @Override
            public void noResponse() {
                handleNoResponse();
            }
        });
    }

    /**
     * Both only log and reset. The caller reports the outcome to upgradeListener afterwards.
     */
    public final void onUpgradeFailed() {
        LogTool.logError(DfuTag.TAG, "[DFUManager] upgrade failed, exit!");
        reset();
    }

    public final void onUpgradeSuccess() {
        LogTool.logPrint(DfuTag.TAG, "[DFUManager] upgrade success");

        reset();
    }

    /**
     * Sends the library cancel and waits up to 10000 ms. If onDfuAborted has not ended the session
     * by then, the posted abortUpgrade does it. Whichever runs second returns early because reset
     * already cleared isDoing.
     */
    public void cancelUpgrade() {
        if (!isDoing) {
            return;
        }

        LogTool.logPrint(DfuTag.TAG, "[DFUManager] start to cancel...");

        shouldRestart = false;
        sendCancelBroadcast();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                abortUpgrade();
            }
        }, 10 * 1000);
    }

    /**
     * reset runs before notifying, which clears isDoing, so a second abort from the fallback post
     * or the library callback is ignored.
     */
    public final void abortUpgrade() {
        if (!isDoing) {
            return;
        }
        LogTool.logPrint(DfuTag.TAG, "[DFUManager] upgrade canceled, exit!");
        reset();
        upgradeListener.onCancel();
        dfuTask.stop();
    }

    // these error codes end the upgrade, any other error schedules a restart
    public final void handleError(int error, int errorType, String message) {

        // File errors and the Bluetooth error end the session at once. Any other code is first
        // reported with its message and then counts as one retry through scheduleRestart.
        if (error == 4097 ||
                error == 4108 ||
                error == 4105) {
            onUpgradeFailed();
            upgradeListener.onFileError();
        } else if (error == 4106) {
            onUpgradeFailed();
            upgradeListener.onBluetoothDisabled();
        } else {
            upgradeListener.onError(error, message);
            scheduleRestart();
        }
    }

    public final void onDeviceFound(BleBand bleDevice) {
        LogTool.logPrint(DfuTag.TAG, "[DFUManager] (hasFindDeviceAndToConnectDevice) to connect Device");
        connectDevice(bleDevice);
    }

    /**
     * Every checker outcome tears the session down through onUpgradeSuccess. Only onSuccess
     * reports success; both onNoResult and onFailed report onFailed.
     */
    public final void checkDfuResult(String targetMac) {
        LogTool.logWarn(DfuTag.TAG, "to check dfu result");

        if (resultChecker != null) {
            resultChecker.release();
        }
        resultChecker = new ResultChecker();
        resultChecker.check(new ResultChecker.ResultCheckerListener() {
            @Override
            public void onNoResult() {
                onUpgradeSuccess();
                upgradeListener.onFailed();
            }

            @Override
            public void onSuccess() {
                onUpgradeSuccess();
                upgradeListener.onSuccess();
            }

            @Override
            public void onFailed() {
                onUpgradeSuccess();
                upgradeListener.onFailed();
            }
        }, targetMac);
    }

    /**
     * With rescan set, it reruns the connect path chosen by the bound state. Without it, only the
     * transfer is restarted with the stored config.
     */
    public final void startFlow(boolean rescan) {
        if (rescan) {

            if (BindManager.isConnected()) {
                enterDfuMode();
            } else {
                scanTargetDevice();
            }
        } else {
            startDfuTransfer();
        }
    }

    /**
     * Returns false and leaves the running session untouched if one is active. A new session and
     * monitor are created before validation, so onPrepared and onConfigError reach the new session
     * even for a bad config. isDoing becomes true only after the config passes.
     */
    public boolean startDfu(DfuConfig dfuConfig) {
        LogTool.logWarn(DfuTag.TAG, "[DFUManager] ----start-------------->");
        if (isDoing) {
            LogTool.logError(DfuTag.TAG, "[DFUManager] is doing ,ignore this action.");
            return false;
        }

        upgradeListener = new UpgradeSession(dfuConfig);
        dfuTask = new UpgradeMonitor();
        upgradeListener.onPrepared();

        if (!checkConfig(dfuConfig)) {
            upgradeListener.onConfigError();
            return false;
        }

        isDoing = true;
        if (BindManager.isConnected()) {
            enterDfuMode();
        } else {
            scanTargetDevice();
        }

        return true;
    }

    /**
     * Connect success leads to the DFU mode switch, and connect failure leads back to scanning.
     * onReadyForDfu skips both and starts the transfer.
     */
    private DeviceConnector.DeviceConnectorListener connectorListener = new DeviceConnector.DeviceConnectorListener() {
        @Override
        public void onConnectSuccess() {
            enterDfuMode();
        }

        @Override
        public void onConnectFailed() {
            scanTargetDevice();
        }

        @Override
        public void onReadyForDfu() {
            startDfuTransfer();
        }
    };

    public final void connectDevice(BleBand bleDevice) {
        if (deviceConnector != null) {
            deviceConnector.release();
        }
        deviceConnector = new DeviceConnector();
        deviceConnector.connect(connectorListener, bleDevice);
    }

    /**
     * A null config fails. Otherwise the fields are checked in order, path then MAC then id, and
     * the first empty one sets the logged message. TextUtils.isEmpty treats both null and "" as
     * empty. The config is stored only when all three pass.
     */
    public final boolean checkConfig(DfuConfig config) {
        String message = "";
        if (config == null) {
            message = "[DFUManager] mDfuConfig is null";
        } else {
            if (TextUtils.isEmpty(config.getFilePath())) {
                message = "[DFUManager] file path is null";
            } else if (TextUtils.isEmpty(config.getMacAddress())) {
                message = "[DFUManager] mac address is null";
            } else if (TextUtils.isEmpty(config.getDeviceId())) {
                message = "[DFUManager] device_id is null";
            } else {
                this.config = config;
                return true;
            }
        }
        LogTool.logError(DfuTag.TAG, message);
        return false;
    }

    /**
     * Only the last connected device is tried, and only when its MAC equals the configured one
     * exactly, since String.equals is case-sensitive. macAddress is non-null here because
     * checkConfig required it.
     */
    public final boolean tryConnectDirect(String macAddress) {
        LogTool.logPrint(DfuTag.TAG, "[DFUManager] (notFindDeviceAndTryToConnectDirect) to connect device direct");

        BleBand bleDevice = DeviceManager.getInstance().getLastConnectedDevice();
        if (bleDevice != null && macAddress.equals(bleDevice.macAddress)) {
            connectDevice(bleDevice);
            return true;
        }

        return false;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app process get it.
     * cancelUpgrade and prepareRestart rely on it to end a running transfer.
     */
    public final void sendCancelBroadcast() {
        LogTool.logWarn(DfuTag.TAG, "[DFUManager] cancelDfuAction");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(AppExecutor.getContext());
        Intent cancelIntent = new Intent("no.nordicsemi.android.dfu.broadcast.BROADCAST_ACTION");
        cancelIntent.putExtra("no.nordicsemi.android.dfu.extra.EXTRA_ACTION", 2);
        localBroadcastManager.sendBroadcast(cancelIntent);
    }


    /**
     * A timeout that arrives after the session has ended is only logged. It cannot restart a
     * finished upgrade.
     */
    public final void handleNoResponse() {
        if (!isDoing) {
            LogTool.logError(DfuTag.TAG, "[DFUManager] handleNoResponseScene, mIsDoing = false.");
        } else {
            scheduleRestart();
        }
    }

    /**
     * Counts before comparing. The first and second calls give 1 and 2 and return true, and the
     * third gives 3 and returns false until reset.
     */
    public final boolean canRetryScan() {
        scanRetryCount++;
        return scanRetryCount <= 2;
    }

    /**
     * Each restart waits 15000 ms, stops DfuService, waits another 5000 ms and then calls
     * retryUpgrade, about 20 seconds in all. A reset in between removes both posts.
     */
    public final void scheduleRestart() {
        prepareRestart();

        LogTool.logError(DfuTag.TAG, "[DFUManager] wait for restart ..." + (retryCount + 1));
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopDfuService();

                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryUpgrade();
                    }
                }, 5 * 1000);
            }
        }, 15 * 1000);
    }


    /**
     * The checks run in order. Bluetooth off ends the upgrade without using a retry, then the
     * count is raised and tested. With MAX_RETRY_TIMES at 6, calls raising it to 1 through 6
     * retry, and the seventh fails with onRetryExhausted.
     */
    public final void retryUpgrade() {
        if (!isDoing) {
            LogTool.logPrint(DfuTag.TAG, "[DFUManager] is not in doing state, don't reStart.");
            return;
        }

        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            LogTool.logError(DfuTag.TAG, "[DFUManager] bluetooth switch is closed, upgrade failed, exit!");
            onUpgradeFailed();
            upgradeListener.onBluetoothDisabled();
        } else if (++retryCount > MAX_RETRY_TIMES) {
            LogTool.logError(DfuTag.TAG, "[DFUManager] out of max retry times, upgrade failed, exit!");
            onUpgradeFailed();
            upgradeListener.onRetryExhausted();
        } else {
            LogTool.logPrint(DfuTag.TAG, "[DFUManager] restart, times is " + retryCount);
            upgradeListener.onRetry(retryCount);

            // Only the third retry goes through DfuModeTrigger and then reruns the full connect
            // flow. Every other retry only restarts the transfer.
            if (retryCount == 3) {
                DfuModeTrigger dfuModeTrigger = new DfuModeTrigger();
                dfuModeTrigger.trigger(new DfuModeTrigger.DfuModeTriggerListener() {
                    @Override
                    public void startFlow() {
                        DfuManager.this.startFlow(true);
                    }
                });
            } else {
                startFlow(false);
            }
        }
    }
}
