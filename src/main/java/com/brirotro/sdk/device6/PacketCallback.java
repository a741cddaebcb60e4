package com.brirotro.sdk.device6;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the init request, status updates and firmware version reports for one device link.
 */
public interface PacketCallback {

  public void onInitRequested();

  public void onStatus(@NotNull DeviceStatus status);

  public void onConfig(@NotNull FirmwareVersion config);
}
