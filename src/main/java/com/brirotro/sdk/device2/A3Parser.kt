/*
 * Decodes packets from the device by their first byte and passes the results to the GeminiControl
 * listener. A random packet stores its four bytes and resets the password counter. Password
 * packets alternate between forwarded and skipped, and a measure packet yields three unsigned
 * readings. Packets with any other header are ignored, and every exception, including one from a
 * too-short packet, is caught and logged.
 */
package com.brirotro.sdk.device2

import com.brirotro.sdk.log.Logs

class A3Parser(val listener: GeminiControl) {

    companion object {
        val TAG: String = A3Parser::class.java.simpleName
        const val PSW_HEADER: Byte = 0xA0.toByte()
        const val RANDOM_HEADER: Byte = 0xA1.toByte()
        const val MEASURE_HEADER: Byte = 0x1E.toByte()
    }

    var pswCounter = 0
    var random: List<Byte> = emptyList()

    fun parse(byteArray: ByteArray) {
        try {
            val len: Int = byteArray.size
            //parse data
            when (byteArray[0]) {
                PSW_HEADER -> {
                    // Post-increment means counter 0 forwards, 1 skips and 2 forwards, so only
                    // every other password packet reaches the listener until a random packet
                    // resets the count.
                    if (pswCounter++ % 2 == 0) {
                        listener.setPassword(byteArray.slice(1..4))
                    }
                    Logs.info(TAG, "A3: PSW received")
                }
                RANDOM_HEADER -> {
                    random = byteArray.slice(1..4)
                    listener.configure()
                    Logs.info(TAG, "A3: RANDOM received")
                    pswCounter = 0
                }
                MEASURE_HEADER -> {
                    if (len < 12) {
                        Logs.error(TAG, "invalid parsing: size $len")
                        throw IllegalStateException("wrong packet size")
                    }

                    // Masking with 0xff reads the byte as unsigned, so 0x8C gives 140 rather than
                    // -116.
                    val systolic = byteArray[1].toInt() and 0xff
                    val diastolic = byteArray[3].toInt() and 0xff
                    val heartRate = byteArray[11].toInt() and 0xff
                    listener.stopMeasure(systolic, diastolic, heartRate)
                    Logs.info(TAG, "A3: MEASURE received")
                }
            }
        } catch (e: Exception) {
            Logs.error(TAG, e, "::A3Parser:Push err")
        }
    }
    
}
