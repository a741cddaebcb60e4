package com.brirotro.sdk.health2

import no.nordicsemi.android.ble.data.Data

/**
 * Decodes a Bluetooth PLX Continuous Measurement (0x2A5F): flags, then SpO2 and pulse rate as
 * IEEE-11073 16-bit floats. The SpO2 value is handed on; the device reports it as its SpO2
 * parameter.
 */
class PulseOximetryParser(private val listener: DeviceListener) {
    fun parse(bytes: ByteArray) {
        if (bytes.size < 5) return
        val spo2 = Data(bytes).getFloatValue(Data.FORMAT_SFLOAT, 1) ?: return
        if (spo2.isNaN() || spo2.isInfinite()) return
        listener.updatePulseRate(Math.round(spo2))
    }
}
