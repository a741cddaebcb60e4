/*
 * Single-method listener, usable as a lambda, that is passed a non-null Device and the non-null
 * Waveform received from it.
 */
package com.brirotro.sdk.device8;

import com.dorsaza.app.digistatgateway.wearable.core.device.Device;
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Waveform;

import org.jetbrains.annotations.NotNull;

public interface WaveformListener {
    /**
     * 当设备接收波形时调用
     *
     * @param device     接收波形设备
     * @param waveform   波形
     */
    void onWaveformUpdate(@NotNull Device device, @NotNull Waveform waveform);
}
