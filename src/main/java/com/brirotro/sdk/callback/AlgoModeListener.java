/*
 * Callback that receives either an integer status code or the device's algorithm mode.
 */
package com.brirotro.sdk.callback;

import com.quasanix.decoder.types.parameter.AlgoMode;

import org.jetbrains.annotations.NotNull;

public interface AlgoModeListener {

    void onStatus(int code);

    void onAlgoMode(@NotNull AlgoMode.DeviceModes state);
}
