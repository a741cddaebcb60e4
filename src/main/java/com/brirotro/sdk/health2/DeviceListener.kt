package com.brirotro.sdk.health2

/**
 * Receives the readings that the sensor parsers decode.
 */
interface DeviceListener {
    fun updatePulseRate(bpm: Int)

    fun updateHeartRate(hr: Int, rri: List<Int>)

    fun updateTemperature(temp: Float)
}
