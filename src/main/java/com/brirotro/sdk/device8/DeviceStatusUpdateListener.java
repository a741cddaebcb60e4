/*
 * Single-method listener interface, so it can be a lambda target, that is passed a non-null
 * Device.
 */
package com.brirotro.sdk.device8;

import com.dorsaza.app.digistatgateway.wearable.core.device.Device;

import org.jetbrains.annotations.NotNull;

public interface DeviceStatusUpdateListener {

    /**
     * 设备状态更新回调(设备对象会更新状态)
     */
    void onDeviceStatusUpdate(@NotNull Device device);
}
