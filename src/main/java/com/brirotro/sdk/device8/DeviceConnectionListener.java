package com.brirotro.sdk.device8;

import com.dorsaza.app.digistatgateway.wearable.core.device.Device;

import org.jetbrains.annotations.NotNull;

/**
 * Device connection lifecycle callbacks. Every callback takes a non-null device, and errors also
 * carry an integer code and a non-null message.
 */
public interface DeviceConnectionListener {

    /**
     * 当设备连接中调用
     */
    void onDeviceConnecting(@NotNull Device device);

    /**
     * 当设备连接成功时调用.
     *
     * @param device 连接设备
     */
    void onDeviceConnected(@NotNull Device device);

    /**
     * 当配对状态变化时调用.
     *
     * @param device 连接设备
     */
    void onDevicePairingStatus(@NotNull Device device);

    /**
     * 当设备断开连接时调用.
     *
     * @param device 连接设备
     */
    void onDeviceDisconnected(@NotNull Device device);

    /**
     * 当连接设备错误时调用.
     *
     * @param device    连接设备
     * @param errorCode 错误代码
     * @param msg       错误信息
     */
    void onDeviceConnectionError(@NotNull Device device, int errorCode, @NotNull String msg);
}
