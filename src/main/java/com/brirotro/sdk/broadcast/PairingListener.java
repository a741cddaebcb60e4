/*
 * Receives the device named in a Bluetooth pairing-request broadcast.
 */
package com.brirotro.sdk.broadcast;

import android.bluetooth.BluetoothDevice;

import org.jetbrains.annotations.NotNull;

public interface PairingListener {

    void onPairingRequest(@NotNull BluetoothDevice device);
}
