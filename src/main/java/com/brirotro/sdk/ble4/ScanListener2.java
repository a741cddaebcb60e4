/*
 * Reports a scanned Bluetooth device together with its RSSI reading.
 */
package com.brirotro.sdk.ble4;

import android.bluetooth.BluetoothDevice;

public interface ScanListener2 {

  void onDeviceFound(BluetoothDevice device, int rssi);
}
