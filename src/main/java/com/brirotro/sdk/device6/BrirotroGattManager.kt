/*
 * Manages the GATT link to the wearable. It accepts the device only if the service has a writable
 * RX characteristic and a TX characteristic, then subscribes to TX and writes command frames to
 * RX. isRequiredServiceSupported stores both characteristics and picks the write mode. initialize
 * forwards TX notifications to mCallbacks.onDataReceived, requests a larger MTU and enables
 * notifications. The send methods build frames that start with FB FA and pass them to writeBytes,
 * which writes nothing until RX has been found.
 */
package com.brirotro.sdk.device6

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.text.TextUtils
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.ble.BleManager2
import com.brirotro.sdk.util5.NumberBytesKt
import java.time.LocalDateTime
import java.util.UUID

class BrirotroGattManager(ctx: Context) : BleManager2<GattCallback>(ctx) {
    companion object {
        val SERVICE_UUID: UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")
        val RX_UUID: UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E")
        val TX_UUID: UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E")
        val TAG: String = BrirotroGattManager::class.java.simpleName
    }

    private var rxCharacteristic: BluetoothGattCharacteristic? = null
    private var txCharacteristic: BluetoothGattCharacteristic? = null
    /**
     * True when RX supports write with response. When false, each write is split to fit the MTU.
     */
    private var needsResponse = true

    override fun getGattCallback(): BleManagerGattCallback {
        return object : BleManagerGattCallback() {
            override fun initialize() {
                // Every TX notification is passed on raw to the device callbacks, which parse it.
                setNotificationCallback(txCharacteristic).with { device, data ->
                    mCallbacks.onDataReceived(device, data.value)
                }
                // The MTU request and the notification enable are queued in this order after
                // service discovery.
                requestMtu(260).enqueue()
                enableNotifications(txCharacteristic).enqueue()
            }

            override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
                gatt.getService(SERVICE_UUID)?.apply {
                    rxCharacteristic = getCharacteristic(RX_UUID)
                    txCharacteristic = getCharacteristic(TX_UUID)
                }
                var writeRequest = false
                var writeCommand = false
                rxCharacteristic?.apply {
                    val rxProperties = properties
                    // The infix and binds tighter than >, so this tests the masked bit, e.g.
                    // properties 0x08 gives writeRequest true.
                    writeRequest = rxProperties and BluetoothGattCharacteristic.PROPERTY_WRITE > 0
                    writeCommand = rxProperties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE > 0
                    // With write-with-response the default write type is used. Otherwise writes go
                    // without response and are split.
                    if (writeRequest) writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    else needsResponse = false
                }
                // For example, an RX that only has WRITE_NO_RESPONSE still passes, with
                // needsResponse false.
                return rxCharacteristic != null && txCharacteristic != null && (writeRequest || writeCommand)
            }

            override fun onDeviceDisconnected() {
                rxCharacteristic = null
                txCharacteristic = null
                // State is cleared so the next connection finds the characteristics and write mode
                // again.
                needsResponse = true
            }

            override fun onServicesInvalidated() {
            }
        }
    }

    fun sendTimeSync() {
        val time = LocalDateTime.now()
        // After the header come local hour, minute, second, ISO weekday (Monday 1 to Sunday 7),
        // month 1–12, day of month, the year modulo 100, and two zero bytes.
        val list = listOf(
            0xFB.toByte(), 0xFA.toByte(), 0x0F.toByte(),
            0x00.toByte(), 0x17.toByte(), 0x00.toByte(),
            time.hour.toByte(),
            time.minute.toByte(),
            time.second.toByte(),
            time.dayOfWeek.value.toByte(),
            time.month.value.toByte(),
            time.dayOfMonth.toByte(),
            (time.year % 100).toByte(),
            0x00.toByte(), 0x00.toByte()
        )
        writeBytes(list.toByteArray())
    }

    fun sendInit() {
        val list = mutableListOf(
            0xFB.toByte(),
            0xFA.toByte(),
            0x0E.toByte(),
            0x00.toByte(),
            0x21.toByte(),
            0x00.toByte()
        )
        val key = "73C840DE9A55306D"
        // The hex key is parsed as a Long and turned into bytes before it is appended after the
        // header.
        val keyBytes = NumberBytesKt.longToBytes(key.toLong(16))
        // The key goes out in reversed byte order
        keyBytes.reverse()
        list.addAll(keyBytes.asList())
        writeBytes(list.toByteArray())
    }

    fun sendConfigCommand() {
        val list = listOf(
            0xFB.toByte(),
            0xFA.toByte(),
            0x06.toByte(),
            0x00.toByte(),
            0x06.toByte(),
            0x00.toByte()
        )
        writeBytes(list.toByteArray())
    }

    fun writeText(text: String) {
        rxCharacteristic?.apply {
            if (TextUtils.isEmpty(text))
                return
            // Empty text sends nothing. Text goes out as UTF-8, and unlike writeBytes it does not
            // report to onDataSent.
            writeCharacteristic(this, text.toByteArray(Charsets.UTF_8)).with { _, responseData ->
                Logs.info(TAG, "$responseData sent")
            }.apply {
                if (!needsResponse) split()
            }.enqueue()
        }
    }

    /**
     * Writes nothing while RX is null, that is before services are found or after a disconnect. On
     * completion it reports the sent bytes to onDataSent.
     */
    fun writeBytes(data: ByteArray) {
        rxCharacteristic?.apply {
            if (data.isEmpty())
                return
            writeCharacteristic(this, data).with { device, responseData ->
                Logs.info(TAG, "$responseData sent")
                mCallbacks.onDataSent(device, responseData.value)
            }.apply {
                if (!needsResponse) split()
            }.enqueue()
        }
    }
}
