/*
 * Callback that a connected device's GATT layer calls: reads and writes report the characteristic
 * and the status, while notifications arrive as raw value bytes.
 */
package com.ellelor.sdk.ble.callback;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Receives a connected device's GATT reads, writes and notifications.
 */
public interface BleGattCallback {

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicChanged(byte[] data);
}
