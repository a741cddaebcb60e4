package com.brirotro.sdk.device9

import android.bluetooth.BluetoothDevice
import no.nordicsemi.android.ble.BleManagerCallbacks

/**
 * Callbacks of the R813 scale's GATT manager: the connection events, and each indicated frame.
 */
interface R813DataListener : BleManagerCallbacks {
    fun onDataReceived(device: BluetoothDevice, data: ByteArray?)
}
