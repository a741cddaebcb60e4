package com.brirotro.sdk.m4000

import java.io.ByteArrayOutputStream

/**
 * Reassembles the spirometer's replies from the BLE byte stream, which may split or join them.
 * A reply is framed like the commands M4000Device sends: STX (0x02), a four-letter code, the data,
 * ETX (0x03), then the XOR of all bytes from STX to ETX. A lone ACK (0x06) or NACK (0x15) between
 * frames answers a command. Frames with a wrong XOR are dropped.
 *
 * Codes: "GVID" device id (the data is the id), "GVXR" battery (decimal percent), "GVDI" result:
 * the data is a status character ('0' valid) and the values PEF, FEV0.75, FEV1, FEV10, FEV1/10,
 * FEF25-75, FEV1 PB, PEF PB, FEV1 % and PEF %, each after a ';'.
 */
class M4000Parser(private val callback: M4000Callback) {

    private val frame = ByteArrayOutputStream()
    private var inFrame = false
    private var awaitingChecksum = false

    fun parse(data: ByteArray) {
        for (b in data) {
            when {
                awaitingChecksum -> {
                    awaitingChecksum = false
                    inFrame = false
                    val bytes = frame.toByteArray()
                    frame.reset()
                    var xor = 0
                    for (x in bytes) xor = xor xor x.toInt()
                    if ((xor and 0xff) == (b.toInt() and 0xff)) {
                        dispatch(String(bytes, 1, bytes.size - 2, Charsets.US_ASCII))
                    }
                }
                b == STX -> {
                    frame.reset()
                    frame.write(b.toInt())
                    inFrame = true
                }
                inFrame -> {
                    frame.write(b.toInt())
                    if (b == ETX) awaitingChecksum = true
                }
                b == ACK -> callback.ack()
                b == NACK -> callback.nack()
            }
        }
    }

    private fun dispatch(body: String) {
        if (body.length < 4) return
        val payload = body.substring(4)
        when (body.substring(0, 4)) {
            "GVID" -> callback.deviceId(payload)
            "GVXR" -> payload.trim().toIntOrNull()?.let { callback.battery(it) }
            "GVDI" -> callback.onDevice(result(payload))
        }
    }

    private fun result(payload: String): M4000Data {
        val fields = payload.split(';')
        val valid = fields.size == 11 && fields[0] == "0"
        fun float(i: Int) = if (valid) fields[i].trim().toFloatOrNull() ?: 0f else 0f
        fun int(i: Int) = if (valid) fields[i].trim().toIntOrNull() ?: 0 else 0
        return M4000Data(valid, int(1), float(2), float(3), float(4), float(5), float(6), float(7), int(8), int(9), int(10))
    }

    companion object {
        const val STX: Byte = 0x02
        const val ETX: Byte = 0x03
        const val ACK: Byte = 0x06
        const val NACK: Byte = 0x15
    }
}
