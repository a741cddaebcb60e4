package com.brirotro.sdk.upgrade;

/**
 * The events of one firmware upgrade that DfuManager reports, in the order its flow raises them.
 */
public interface UpgradeCallback {
    void onPrepared();

    void onConfigError();

    void onDfuModeEntered();

    void onEnterDfuModeFailed(String message);

    void onDeviceNotFound();

    void onBluetoothDisabled();

    void onFileError();

    void onProgress(int progress);

    void onError(int error, String message);

    void onRetry(int retryCount);

    void onRetryExhausted();

    void onCancel();

    void onSuccess();

    void onFailed();
}
