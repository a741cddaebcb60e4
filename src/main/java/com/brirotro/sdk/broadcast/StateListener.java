/*
 * Callback receiving a DeviceState with current and last battery values.
 */
package com.brirotro.sdk.broadcast;

import org.jetbrains.annotations.NotNull;

public interface StateListener {

    void onState(@NotNull DeviceState state);
}
