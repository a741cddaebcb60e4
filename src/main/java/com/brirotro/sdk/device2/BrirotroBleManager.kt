/*
 * Drives a BLE connection to a device that exposes one main service and an optional battery
 * service, built on a Nordic BleManagerGattCallback. When services are discovered, the
 * characteristic references are looked up once. initialize then registers handlers that forward
 * indications, notifications and the battery reading to mCallbacks, and it queues the MTU and
 * subscription requests. The send methods build outgoing commands, and all of them write through
 * sendPacket to the write characteristic. Pairing state and the four-byte password persist in
 * GeminiSettings, so they outlive a single connection.
 */
package com.brirotro.sdk.device2

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import com.dorsaza.app.digistatgateway.preference.PreferenceStore
import com.brirotro.sdk.ble.BleManager2
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.util5.TimeUtils2
import com.brirotro.sdk.util5.NumberBytesKt
import com.brirotro.sdk.util5.StringUtilsKt
import no.nordicsemi.android.ble.BleManager.BleManagerGattCallback
import no.nordicsemi.android.ble.WriteRequest
import java.util.TimeZone
import java.util.UUID

class BrirotroBleManager(ctx: Context): BleManager2<GattCallbackListener>(ctx) {

    companion object {
        val TAG: String = BrirotroBleManager::class.java.simpleName

        private val serviceUuid = UUID.fromString("00007809-0000-1000-8000-00805f9b34fb")
        private val batteryServiceUuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")

        private val writeUuid = UUID.fromString("00008a81-0000-1000-8000-00805f9b34fb")
        private val indicateUuid = UUID.fromString("00008a82-0000-1000-8000-00805f9b34fb")
        private val measureIndicateUuid = UUID.fromString("00008a91-0000-1000-8000-00805f9b34fb")
        private val notifyUuid = UUID.fromString("00008a92-0000-1000-8000-00805f9b34fb")
        private val batteryLevelUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
    }

    private var writeChar: BluetoothGattCharacteristic? = null
    private var indicateChar: BluetoothGattCharacteristic? = null
    private var measureIndicateChar: BluetoothGattCharacteristic? = null
    private var notifyChar: BluetoothGattCharacteristic? = null
    private var batteryLevelChar: BluetoothGattCharacteristic? = null
    val storage = GeminiSettings(ctx.applicationContext)

    private var ready: Boolean = true

    override fun getGattCallback(): BleManagerGattCallback {
        return object : BleManagerGattCallback() {
            override fun initialize() {
                // The handlers are registered before the subscriptions below are enabled, so the
                // first indication or notification already has a handler.
                setIndicationCallback(indicateChar).with { device, data ->
                    mCallbacks.onDataReceived(
                        device,
                        data.getValue()
                    )
                }
                setIndicationCallback(measureIndicateChar).with { device, data ->
                    mCallbacks.onMeasureIndReceived(
                        device,
                        data.getValue()
                    )
                }
                setNotificationCallback(notifyChar).with { device, data ->
                    mCallbacks.onMeasureNotifReceived(
                        device,
                        data.getValue()
                    )
                }

                // A missing or empty value is ignored. Otherwise only the first byte is used, read
                // as unsigned 0 to 255, and a failed read only logs a warning.
                readCharacteristic(batteryLevelChar).with { device, data ->
                    try {
                        val byteArrray = data.getValue()
                        if (byteArrray == null || byteArrray.isEmpty()) {

                        } else {
                            val battery = byteArrray[0].toInt() and 0xFF
                            mCallbacks.onBatteryReceived(device, battery)
                        }
                    } catch (e: Exception) {
                        Logs.error(TAG, e, "cannot read battery")
                    }
                }.fail { device, status ->
                    Logs.warn(TAG, "battery level not available")
                }.enqueue()

                // The request queue runs in the order of enqueueing: the battery read first, then
                // the MTU request, then the four subscriptions.
                requestMtu(260).enqueue()
                enableNotifications(batteryLevelChar).enqueue()
                enableIndications(indicateChar).enqueue()
                enableIndications(measureIndicateChar).enqueue()
                enableNotifications(notifyChar).enqueue()
            }

            /**
             * Only the main service decides support. The battery service is optional, and if it is
             * absent, batteryLevelChar stays null.
             */
            override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
                val batteryService = gatt.getService(batteryServiceUuid)
                if (batteryService != null)
                    batteryLevelChar = batteryService.getCharacteristic(batteryLevelUuid)

                val service = gatt.getService(serviceUuid)
                if (service != null) {
                    writeChar = service.getCharacteristic(writeUuid)
                    indicateChar = service.getCharacteristic(indicateUuid)
                    measureIndicateChar = service.getCharacteristic(measureIndicateUuid)
                    notifyChar = service.getCharacteristic(notifyUuid)
                    return true
                }
                return false
            }

            /**
             * Clearing the references makes sendPacket do nothing until services are discovered
             * again, and ready returns to its initial value.
             */
            override fun onDeviceDisconnected() {
                writeChar = null
                indicateChar = null
                measureIndicateChar = null
                notifyChar = null
                batteryLevelChar = null
                ready = true
            }

            override fun onServicesInvalidated() {}
        }
    }

    var macAddress: String
        get() = storage.readString("MAC_KEY", "")
        set(value) = storage.writeString("MAC_KEY", value)

    var isPaired: Boolean
        get() = storage.readBool("PAIRED_KEY", false)
        set(value) = storage.writeBool("PAIRED_KEY", value)

    /**
     * Each of the four bytes is stored as a separate int, and a missing key reads as 0. A byte
     * such as 0xF0 is stored as -16, and toByte restores 0xF0.
     */
    var password: List<Byte>
        get() = listOf(
            storage.readInt("KEY_PSW_1")?.toByte() ?: 0,
            storage.readInt("KEY_PSW_2")?.toByte() ?: 0,
            storage.readInt("KEY_PSW_3")?.toByte() ?: 0,
            storage.readInt("KEY_PSW_4")?.toByte() ?: 0
        )
        set(value) {
            // The setter needs at least four entries, otherwise value[3] throws, and any extra
            // entries are dropped.
            storage.writeInt("KEY_PSW_1", value[0].toInt())
            storage.writeInt("KEY_PSW_2", value[1].toInt())
            storage.writeInt("KEY_PSW_3", value[2].toInt())
            storage.writeInt("KEY_PSW_4", value[3].toInt())
        }

    fun reset() {

    }

    fun sendIdentifier() {
        val packet = ByteArray(5) { 0 }
        packet[0] = 33

        // header byte followed by the first four characters; nothing is sent for a shorter string
        val md5String = StringUtilsKt.md5Hex(PreferenceStore.getDeviceId())
        // The send happens only when the loop reaches the fifth character, so a string of exactly
        // four characters fills the packet but is never sent. A normal 32-character hex digest
        // sends its first four characters.
        var index = 1
        for (c in md5String) {
            if (index == 5) {
                sendPacket(packet)
                return
            }
            packet[index++] = c.code.toByte()
        }
    }

    fun sendSyncRequest() {
        sendPacket(listOf(34.toByte()).toByteArray())
    }

    fun sendAuth(random: List<Byte>) {
        // random must hold at least four bytes, or random[i] throws. Both sides are masked to
        // unsigned before the xor, so 0x12 xor 0x34 gives 0x26.
        val key = password
        val packet = ByteArray(5)
        packet[0] = 32
        // each stored password byte is xor-ed with the matching random byte
        key.forEachIndexed { i, k ->
            packet[i + 1] = (k.toInt().and(0xff) xor random[i].toInt().and(0xff)).toByte()
        }
        sendPacket(packet)
    }

    fun sendTimeSync() {
        // The list starts with the single header byte 2, and the bytes of the timestamp follow it.
        val list = mutableListOf<Byte>(2)
        // getOffset returns milliseconds for the current instant, including daylight saving.
        // Dividing by 1000 gives seconds, for example 3600 for one hour ahead of UTC.
        val offset = TimeZone.getDefault().getOffset(TimeUtils2.getNowMillis()) / 1000
        // local time in seconds counted from 2010-01-01 00:00:00
        list.addAll(NumberBytesKt.intToBytes(TimeUtils2.getEpochSeconds().toInt() + offset - 1262304000).toList())
        sendPacket(list.toByteArray())
    }

    fun sendPacket(data: ByteArray) {
        // Nothing is written when the write characteristic has not been found or when data is
        // empty.
        writeChar?.let { characteristic ->
            if (data.isEmpty()) return
            val operation: WriteRequest = writeCharacteristic(characteristic, data).with { device, d ->
                Logs.verbose(TAG) {
                    "onDataSent: " + data.joinToString(transform = Byte::toString)
                }
                // The same bytes are logged twice, signed in the first line and unsigned here, so
                // -1 appears as 255.
                Logs.verbose(TAG) { "## " + data.joinToString { (it.toInt() and 0xFF).toString() } }
                mCallbacks.onDataSent(device, d.value)
            }
            // split lets the library cut data longer than the negotiated MTU into several writes,
            // and it is applied only when ready is false.
            if (!ready) {
                operation.split()
            }
            operation.enqueue()
        }
    }

}
