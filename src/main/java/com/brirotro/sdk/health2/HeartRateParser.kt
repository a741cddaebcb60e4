package com.brirotro.sdk.health2

/**
 * Decodes a Bluetooth Heart Rate Measurement (0x2A37): flags, the rate as 8 or 16 bits, the
 * optional energy expended, then RR intervals in 1/1024 s, handed on in milliseconds.
 */
class HeartRateParser(private val listener: DeviceListener) {
    fun parse(bytes: ByteArray) {
        if (bytes.size < 2) return
        val flags = bytes[0].toInt()
        var offset = 1
        val hr: Int
        if (flags and 0x01 != 0) {
            if (bytes.size < 3) return
            hr = uint16(bytes, offset)
            offset += 2
        } else {
            hr = bytes[offset].toInt() and 0xFF
            offset += 1
        }
        if (flags and 0x08 != 0) offset += 2
        val rri = ArrayList<Int>()
        if (flags and 0x10 != 0) {
            while (offset + 1 < bytes.size) {
                rri.add(uint16(bytes, offset) * 1000 / 1024)
                offset += 2
            }
        }
        listener.updateHeartRate(hr, rri)
    }

    private fun uint16(bytes: ByteArray, offset: Int) =
        (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)
}
