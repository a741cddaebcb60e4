/*
 * Adds device discovery and loss events to BleCallbacks, each carrying the device and a raw scan
 * record that may be null.
 */
package com.brirotro.sdk.device6;

import android.bluetooth.BluetoothDevice;

import com.brirotro.sdk.gatt.BleCallbacks;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BluetoothDeviceListener extends BleCallbacks {

    void onDeviceDiscovered(@NotNull BluetoothDevice device, @Nullable byte[] scanRecord);

    void onDeviceLost(@NotNull BluetoothDevice device, @Nullable byte[] scanRecord);
}
