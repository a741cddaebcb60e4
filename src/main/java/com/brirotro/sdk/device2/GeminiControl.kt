package com.brirotro.sdk.device2

/**
 * What A3Parser hands on from the Gemini's packets: the password, the request to configure the
 * device after its random, and a finished measurement.
 */
interface GeminiControl {
    fun setPassword(psw: List<Byte>)

    fun configure()

    fun stopMeasure(systolic: Int, diastolic: Int, heartRate: Int)
}
