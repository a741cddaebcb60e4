package com.brirotro.sdk.device7;

import com.brirotro.sdk.Callback;
import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.DeviceStatusListener;
import com.brirotro.sdk.SampleDataReceiveListener;
import com.brirotro.sdk.ble.BluetoothConnectListener;
import com.brirotro.sdk.ble.BluetoothScanListener;
import com.brirotro.sdk.ble.ota.OTAListener;
import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.common.ble.listener.BluetoothStateListener;
import com.brirotro.sdk.common.ble.scan.ScanOptions;
import com.brirotro.sdk.model.Device;

import java.io.File;
import java.util.List;

/**
 * Entry point for Bluetooth on/off state, scanning, connecting, OTA updates, and per-device
 * listeners and requests.
 */
public interface DeviceManager {

  /**
   * enable ble
   *
   */
  public void enableBle();

  /**
   * disable ble
   *
   */
  public void disableBle();

  /**
   * check ble status
   */
  public int checkBle();

  /**
   * register Bluetooth Add state listener to monitor ble state changes.
   */
  public void registStateListener(BluetoothStateListener listener);

  /**
   * unregister state listener
   */
  public void unregistStateListener(BluetoothStateListener listener);


  /**
   * Bluetooth scan
   */
  public void startScan(ScanOptions options, BluetoothScanListener listener);

  /**
   * stop Bluetooth scan
   */
  @Deprecated
  public void stopScan();

  public void stopScan(BluetoothScanListener listener);

  /**
   * connect the device
   */
  public void connect(Device device, BleConnectOptions bleConnectOptions, final BluetoothConnectListener listener);

  /**
   * start OTA. firmware update.
   */
  public void startOTA(final Device device, final File patchFile, final OTAListener listener);

  public void startOTA(final Device device, final File patchFile, final OTAListener listener, boolean isResetOta);

  /**
   * disconnect bluetooth interface: disconnect bluetooth immediately
   * @param device the device to disconnect
   */
  public void disconnect(Device device);

  /**
   * disconnect the device and notify listener when disconnect success
   * @param device the device to disconnect
   * @param listener notify listener when device disconnect success
   */
  public void disconnect(Device device, BluetoothConnectListener listener);

  /**
   * Both disconnectAll defaults do nothing, so an implementation has to override them for the
   * calls to have any effect.
   */
  public default void disconnectAll() {
  }

  public default void disconnectAll(boolean quietly) {
  }

  /**
   * Get The connected devices.
   */
  public List<Device> getConnectedDeviceList();

  public long getPatchClock(Device device);


  /**
   * GetValue The Connect Status Of The Device.
   */
  public int getConnectStatus(Device device);


  public boolean isDeviceReady(Device device);

  public boolean isConnecting(Device device);

  public boolean isConnected(Device device);

  /**
   * readRemoteRssi reads the RSSI for a connected remote device.
   */
  public void readRemoteRssi(Device device, Callback callback, boolean loggable);

  public void requestMtu(Device device, int mtu, Callback callback, boolean loggable);

  public void registerDeviceStatusListener(Device device, DeviceStatusListener listener);

  public void unregisterDeviceStatusListener(Device device);

  public void registerDataReceiver(Device device, DataReceiveListener listener);

  public void unregisterDataReceiver(Device device);

  public void registerSampleDataReceiver(Device device, SampleDataReceiveListener listener);

  public void unregisterSampleDataReceiver(Device device);

  public void enableNotification(Device device, Callback callback);
  public void disableNotification(Device device, Callback callback);

  public void destroy();

}
