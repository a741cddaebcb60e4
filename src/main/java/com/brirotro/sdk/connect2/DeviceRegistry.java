/*
 * Declares a device registry: devices are added, optionally with BLE connect options, then started
 * or stopped as a group, cleared, or listed.
 */
package com.brirotro.sdk.connect2;

import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.model.Device;

import java.util.List;

/**
 * Device registry.
 */
public interface DeviceRegistry {

  /**
   *
   * @param device device
   */
  void add(Device device);

  /**
   *
   * @param device device
   */
  void add(Device device, BleConnectOptions options);

  void clear();

  void startAll();

  void stopAll();

  List<Device> getDevices();
}
