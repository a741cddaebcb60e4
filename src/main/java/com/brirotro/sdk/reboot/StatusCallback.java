/*
 * Callback giving start, success with log content, and failure notices.
 */
package com.brirotro.sdk.reboot;

/**
 * 设备重启信息获取回调
 */
public interface StatusCallback {
    void onStart();

    void onSuccess(String logContent);

    void onFailed();
}
