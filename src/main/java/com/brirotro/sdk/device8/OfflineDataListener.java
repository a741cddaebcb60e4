/*
 * Single-method listener for a device's offline data. The wildcard parameter type lets a
 * collection of any Parameter subtype be passed without converting it.
 */
package com.brirotro.sdk.device8;

import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface OfflineDataListener {
    /**
     * 当设备接收离线统计时调用
     *
     * @param device     离线统计设备
     * @param parameters 参数
     */

    void onDeviceOfflineDataReceived(@NotNull Device device, @NotNull Collection<? extends Parameter> parameters);
}
