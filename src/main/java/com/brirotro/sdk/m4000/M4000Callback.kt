package com.brirotro.sdk.m4000

/** What M4000Parser decodes from the spirometer's replies. */
interface M4000Callback {
    fun onDevice(data: M4000Data)
    fun ack()
    fun nack()
    fun battery(battery: Int)
    fun deviceId(deviceID: String)
}
