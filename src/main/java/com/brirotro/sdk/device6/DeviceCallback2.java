package com.brirotro.sdk.device6;

import org.jetbrains.annotations.NotNull;

/**
 * Receives disconnection, status updates and configuration reports for one device link.
 */
public interface DeviceCallback2 {

  public void onDisconnected();

  public void onStatus(@NotNull DeviceStatus status);

  public void onConfig(@NotNull DeviceConfig config);
}
