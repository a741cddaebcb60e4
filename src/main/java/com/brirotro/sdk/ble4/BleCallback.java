/*
 * Abstract callback whose hooks all default to doing nothing, so a subclass overrides only the
 * events it needs.
 */
package com.brirotro.sdk.ble4;

import android.bluetooth.BluetoothDevice;

import com.pridevan.plugin.ble.data.BTDeviceInfo;
import com.brirotro.sdk.bluetooth3.ScanResult2;

/**
 * 命令回调
 */

public abstract class BleCallback {
  public void onStart() {
  }

  public void onDeviceFound(BluetoothDevice device) {
  }

  public void onResponse(ScanResult2 result) {
  }

  public void onDeviceInfo(String infoType, BTDeviceInfo deviceInfo) {
  }

}
