package com.brirotro.sdk.ble2;

import java.io.IOException;

/**
 * Interface for one BLE peripheral: its identity, tag, auto-connect flag and open connection.
 */
public interface BleDevice2 {

  /**
   * Get the name of the device.
   */
  String getName();

  /**
   * Get an application-specific arbitration object.
   */
  Object getTag();

  /**
   * Get the current BLE connection for the device. Returns the null pointer "null" if this device
   * is not currently connected.
   */
  Connection getConnection();

  /**
   * Get the connection state of this device.
   */
  int getState();

  /**
   * Returns the hardware address of the device; BleDeviceImpl uses it with the name in toString.
   */
  String getAddress();

  /**
   * Returns the auto-connect flag of this device.
   */
  boolean isAutoConnect();

  /**
   * Sets the auto-connect flag of this device.
   *
   * @param autoConnect the new flag value.
   */
  void setAutoConnect(boolean autoConnect);

  /**
   * Opens a new connection with this device.
   *
   * @param connectCallback Connection callback to receive state change
   *                        messages.
   * @return the new connection.
   * @throws IOException if this device is already connected or connecting.
   */
  Connection connect(ConnectionCallback connectCallback) throws IOException;

  /**
   * Attach a tag-object to this device. No checking or arbitration is done on
   * this tag.
   *
   * @param tag  The arbitration tag to store with this device.
   */
  void setTag(Object tag);

  /**
   * Returns the discovery callback the device currently holds.
   */
  public DiscoveredDevice getCallback();

}
