package com.brirotro.sdk.common.ble.connect.event;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A notified or indicated value, posted on the event bus; data is a copy taken on arrival.
 */
public class CharacteristicChangedEvent {
    public BluetoothGattCharacteristic characteristic;
    public BluetoothDevice device;
    public byte[] data;
}
