package com.brirotro.sdk.device6

/**
 * Reassembles the Oxitone's notified bytes into packets framed the way BrirotroGattManager writes
 * them: 0xFB 0xFA, the packet's total length (little-endian, header included), the command, 0x00,
 * then the payload. The device answers the gateway's commands under the same codes: 0x06 carries
 * its firmware version (build, minor, major), 0x21 asks for the init key, which onInitRequested answers
 * with init, config and time sync; any other packet with a full status payload (37 bytes or more)
 * is a status report. Bytes outside a packet are skipped until the next 0xFB 0xFA.
 */
class PacketParser(private val callback: PacketCallback) {
    private val packet = ArrayList<Byte>()

    fun parse(b: Byte) {
        // Resynchronise on the two header bytes.
        if (packet.size == 0 && b != HEADER_1 || packet.size == 1 && b != HEADER_2) {
            packet.clear()
            if (b == HEADER_1) packet.add(b)
            return
        }
        packet.add(b)
        if (packet.size < HEADER_SIZE) return
        val length = (packet[2].toInt() and 0xFF) or ((packet[3].toInt() and 0xFF) shl 8)
        if (length < HEADER_SIZE) {
            packet.clear()
            return
        }
        if (packet.size < length) return
        val command = packet[4].toInt() and 0xFF
        val payload = ArrayList(packet.subList(HEADER_SIZE, length))
        packet.clear()
        when {
            command == CONFIG && payload.size >= 4 -> callback.onConfig(FirmwareVersion(payload))
            command == INIT -> callback.onInitRequested()
            payload.size >= 37 -> callback.onStatus(DeviceStatus(payload))
        }
    }

    companion object {
        private const val HEADER_1 = 0xFB.toByte()
        private const val HEADER_2 = 0xFA.toByte()
        private const val HEADER_SIZE = 6
        private const val CONFIG = 0x06
        private const val INIT = 0x21
    }
}
