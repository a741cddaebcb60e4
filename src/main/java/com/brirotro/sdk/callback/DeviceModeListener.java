/*
 * Callback that receives either an integer error code or the device's current mode.
 */
package com.brirotro.sdk.callback;

import com.quasanix.decoder.types.parameter.DeviceMode;

import org.jetbrains.annotations.NotNull;

public interface DeviceModeListener {

    void onModeError(int code);

    void onDeviceMode(@NotNull DeviceMode mode);
}
