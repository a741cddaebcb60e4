package com.brirotro.sdk.health2

import no.nordicsemi.android.ble.common.profile.ht.TemperatureMeasurementCallback
import no.nordicsemi.android.ble.data.Data

/**
 * Decodes a Bluetooth Temperature Measurement (0x2A1C): flags, whose bit 0 marks Fahrenheit, then
 * the temperature as an IEEE-11073 32-bit float, handed on in degrees Celsius.
 */
class TemperatureParser(private val listener: DeviceListener) {
    fun parse(bytes: ByteArray) {
        if (bytes.size < 5) return
        val value = Data(bytes).getFloatValue(Data.FORMAT_FLOAT, 1) ?: return
        val unit = if (bytes[0].toInt() and 0x01 != 0) TemperatureMeasurementCallback.UNIT_F else TemperatureMeasurementCallback.UNIT_C
        listener.updateTemperature(TemperatureMeasurementCallback.toCelsius(value, unit))
    }
}
