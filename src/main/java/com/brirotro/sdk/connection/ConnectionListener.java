/*
 * Declares the callbacks for the start, success, completion and failure stages of a connection
 * attempt and for state changes; the automatic and manual listeners implement them with different
 * recording and reporting.
 */
package com.brirotro.sdk.connection;

public interface ConnectionListener {
    /**
     * 发现服务失败
     */
    void onServiceDiscoveryFailed();

    /**
     * 打开通知失败
     */
    void onNotifyEnableFailed();

    /**
     * 连接开始
     */
    void onConnectStart();

    /**
     * 连接成功
     */
    void onConnectSuccess();

    /**
     * 未扫描到设备
     */
    void onDeviceNotFound();

    /**
     * 打开健康通知失败
     */
    void onHealthNotifyEnableFailed();

    /**
     * 连接完成
     */
    void onConnectFinished();

    /**
     * 连接状态变化
     */
    void onConnectionStateChanged(int oldState, int newState);

    /**
     * gatt错误
     */
    void onGattError(int oldState, int newState);
}
