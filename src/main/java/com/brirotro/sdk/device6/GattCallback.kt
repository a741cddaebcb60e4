package com.brirotro.sdk.device6

import android.bluetooth.BluetoothDevice
import no.nordicsemi.android.ble.BleManagerCallbacks

/**
 * Callbacks of the Oxitone's UART GATT manager: the connection events, each notified chunk from
 * TX, and each write to RX that went out.
 */
abstract class GattCallback : BleManagerCallbacks {
    abstract fun onDataReceived(device: BluetoothDevice, data: ByteArray?)

    abstract fun onDataSent(device: BluetoothDevice, data: ByteArray?)
}
