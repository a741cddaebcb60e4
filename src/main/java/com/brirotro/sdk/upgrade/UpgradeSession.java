package com.brirotro.sdk.upgrade;

import com.brirotro.sdk.callback2.CallbackDispatcher;
import com.brirotro.sdk.callback2.DfuConfig;
import com.brirotro.sdk.callback2.DfuEvents;
import com.brirotro.sdk.callback2.DfuTag;
import com.brirotro.sdk.log3.LogTool;

/**
 * The callback of one upgrade: it hands each event to the DfuEvents listeners through
 * CallbackDispatcher, each failure as the DfuError that names its cause.
 */
public class UpgradeSession implements UpgradeCallback {

    public final DfuConfig config;

    public UpgradeSession(DfuConfig config) {
        this.config = config;
    }

    private static CallbackDispatcher dispatcher() {
        return CallbackDispatcher.getInstance();
    }

    @Override
    public void onPrepared() {
        dispatcher().notifyStarted();
    }

    @Override
    public void onConfigError() {
        dispatcher().notifyStatus(DfuEvents.DfuError.CONFIG_PARAS_ERROR);
    }

    @Override
    public void onDfuModeEntered() {
        dispatcher().notifyFinished();
    }

    @Override
    public void onEnterDfuModeFailed(String message) {
        LogTool.logError(DfuTag.TAG, "[UpgradeSession] enter dfu mode failed: " + message);
        dispatcher().notifyStatus(DfuEvents.DfuError.ENTER_DFU_MODE_FAILED);
    }

    @Override
    public void onDeviceNotFound() {
        dispatcher().notifyStatus(DfuEvents.DfuError.NOT_FIND_TARGET_DEVICE);
    }

    @Override
    public void onBluetoothDisabled() {
        dispatcher().notifyStatus(DfuEvents.DfuError.PHONE_BLUETOOTH_ERROR);
    }

    @Override
    public void onFileError() {
        dispatcher().notifyStatus(DfuEvents.DfuError.FILE_ERROR);
    }

    @Override
    public void onProgress(int progress) {
        dispatcher().notifyProgress(progress);
    }

    @Override
    public void onError(int error, String message) {
        dispatcher().notifyStatus(DfuEvents.DfuError.OTHER);
    }

    @Override
    public void onRetry(int retryCount) {
        dispatcher().notifyRetry(retryCount);
    }

    @Override
    public void onRetryExhausted() {
        dispatcher().notifyPaused();
    }

    @Override
    public void onCancel() {
        dispatcher().notifyCanceled();
    }

    @Override
    public void onSuccess() {
        dispatcher().notifySuccess();
    }

    @Override
    public void onFailed() {
        dispatcher().notifyPaused();
    }
}
