package com.brirotro.sdk.device2

import android.bluetooth.BluetoothDevice
import no.nordicsemi.android.ble.BleManagerCallbacks

/**
 * Callbacks of the Gemini's GATT manager: the connection events, the data indicated on 0x8A82
 * (onDataReceived) and 0x8A91 (onMeasureIndReceived), notified on 0x8A92 (onMeasureNotifReceived),
 * the battery level, and each packet written.
 */
interface GattCallbackListener : BleManagerCallbacks {
    fun onDataReceived(device: BluetoothDevice, bytes: ByteArray?)

    fun onMeasureIndReceived(device: BluetoothDevice, bytes: ByteArray?)

    fun onMeasureNotifReceived(device: BluetoothDevice, bytes: ByteArray?)

    fun onBatteryReceived(device: BluetoothDevice, batteryLevel: Int)

    fun onDataSent(device: BluetoothDevice, bytes: ByteArray?)
}
