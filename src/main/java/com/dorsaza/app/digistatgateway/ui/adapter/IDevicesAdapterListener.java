/*
 * Callback that receives the device whose ECG view was requested.
 */
package com.dorsaza.app.digistatgateway.ui.adapter;

import com.dorsaza.app.digistatgateway.wearable.core.device.Device;

import org.jetbrains.annotations.NotNull;

public interface IDevicesAdapterListener {
    void onViewECG(@NotNull Device device);
}
