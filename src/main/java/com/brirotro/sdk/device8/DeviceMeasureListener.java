/*
 * Callbacks for a device's measurement run: its start, each measurement, its stop, and any error
 * reported with an integer code and a message.
 */
package com.brirotro.sdk.device8;

import com.dorsaza.app.digistatgateway.wearable.core.device.Device;

import org.jetbrains.annotations.NotNull;

public interface DeviceMeasureListener {

    void onDeviceMeasureStarted(@NotNull Device device);

    void onDeviceMeasure(@NotNull Device device);

    void onDeviceMeasureStopped(@NotNull Device device);

    void onDeviceMeasureError(@NotNull Device device, int errorCode, @NotNull String msg);
}
