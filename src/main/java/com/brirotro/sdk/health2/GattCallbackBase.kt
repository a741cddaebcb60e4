package com.brirotro.sdk.health2

import android.bluetooth.BluetoothDevice
import no.nordicsemi.android.ble.BleManagerCallbacks

/**
 * Callbacks of HealthBleManager: the connection events, and the raw value of each heart rate,
 * pulse oximetry, temperature and battery characteristic that the sensor sends.
 */
abstract class GattCallbackBase : BleManagerCallbacks {
    abstract fun onHeartRateReceived(device: BluetoothDevice, bs: ByteArray?)

    abstract fun onPulseOximetryReceived(device: BluetoothDevice, bs: ByteArray?)

    abstract fun onTemperatureReceived(device: BluetoothDevice, bs: ByteArray?)

    abstract fun onBatteryReceived(device: BluetoothDevice, bs: ByteArray?)
}
