/*
 * Receives connection-state changes keyed by device MAC, either with the GATT handle or without
 * it.
 */
package com.brirotro.sdk.ble4;

import android.bluetooth.BluetoothGatt;

public interface GattListener {

  void onGattConnectionChanged(String deviceMac, BluetoothGatt gatt, boolean isConnected);

  void onDeviceConnectionChanged(String deviceMac, boolean isConnected);
}
