/*
 * Callback that receives a battery level as an integer or a full battery information object.
 */
package com.brirotro.sdk.callback;

import com.quasanix.decoder.types.parameter.BatteryInformation;

import org.jetbrains.annotations.NotNull;

public interface BatteryListener {

    void onBatteryLevel(int level);

    void onBatteryInfo(@NotNull BatteryInformation info);
}
