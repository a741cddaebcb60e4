/*
 * Drives one Bluetooth LE measuring device as a Device: connect lazily builds a
 * BrirotroBleManager, attaches the inner GattCallbacks and enqueues a connection. From then on the
 * callbacks turn link events into notify calls and feed every received byte array to the A3Parser.
 * Pairing goes through reset, which reconnects and starts the pairing timeout, then setPassword
 * and configure, whose path depends on whether the name starts with "1". Because gattManager is
 * created only in connect, disconnect, setPassword and configure need connect to have run first.
 */
package com.brirotro.sdk.device2

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import com.brirotro.sdk.core3.DelayedTask
import com.dorsaza.app.digistatgateway.preference.PreferenceStore
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.brirotro.sdk.device8.Lockable
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.parameter.BpDiastolicParameter
import com.brirotro.sdk.parameter.BpSystolicParameter
import com.brirotro.sdk.parameter.HrParameter
import com.brirotro.sdk.util5.StringUtilsKt
import java.lang.ref.WeakReference

class GeminiDevice(ctx: Context, mac: String, rssi: Int, name: String) : Device(mac, rssi), GeminiControl,
    Lockable {

    val name = name
    private var pairingPending = false
    lateinit var gattManager: BrirotroBleManager

    /**
     * Names starting with "1" take the reset-and-sync path in configure, and for them errors and
     * disconnects end a pairing attempt.
     */
    val variantOne = name.startsWith("1")
    /**
     * Built with 10000 ms; when it runs it reports pairing status only if the manager still isn't
     * paired, so a configure on the "1" path, which sets isPaired, keeps it quiet.
     */
    private val pairingTimeout = DelayedTask(10000L) {
        val alreadyPaired = gattManager.isPaired

        if (!alreadyPaired) {
            notifyOnDevicePairingStatus()
        }
    }

    /**
     * Holds the application context weakly; once it has been cleared, connect does nothing beyond
     * its first notification.
     */
    val appContext: WeakReference<Context>

    /**
     * One parser shared by all three incoming data callbacks; configure also reads its random
     * value for sendAuth.
     */
    val receiveBuffer = A3Parser(this)

    private val gattCallbacks = GattCallbacks()

    init {
        // Serial is the MAC without separators, e.g. "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF".
        serial = mac.replace(":", "")

        this.appContext = WeakReference<Context>(ctx.applicationContext)
    }

    override fun start() {}

    override fun stop() {}

    override fun connect() {
        notifyOnDeviceConnecting()

        this.appContext.get()?.apply {

            val bluetoothManager = this.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

            val remoteDevice = bluetoothManager.adapter.getRemoteDevice(mac)

            // The manager is built once and reused on later connects, so the callbacks are
            // attached a single time.
            if (!this@GeminiDevice::gattManager.isInitialized) {
                gattManager = BrirotroBleManager(this)
                gattManager.setGattCallbacks(gattCallbacks)
            }

            // Asks for a direct connection instead of auto-connect, with retry(5, 100) handed to
            // the manager.
            gattManager
                .connect(remoteDevice)
                .useAutoConnect(false)
                .retry(5, 100)
                .enqueue()
        }
    }

    override fun stopMeasure(systolic: Int, diastolic: Int, heartRate: Int) {
        // Values are pushed to listeners, tagged with info.source, before the stop is announced.
        update(
            listOf<Parameter>(
                BpSystolicParameter(systolic, info.source),
                BpDiastolicParameter(diastolic, info.source),
                HrParameter(heartRate, info.source)
            )
        )
        notifyOnDeviceMeasureStopped()
    }

    override fun disconnect() {
        // The sync request is queued before the link is dropped and the manager closed.
        gattManager.sendSyncRequest()
        gattManager.disconnect()
        gattManager.close()
        notifyOnDeviceDisconnected()
    }

    override fun reset() {
        connect()
        // The timer starts after connect is requested; configure, or an error or disconnect on the
        // "1" path, decides whether it later reports.
        pairingTimeout.invoke()
    }

    override fun isLocked(): Boolean {
        // Reports unlocked before connect has created the manager, instead of throwing.
        return if (this::gattManager.isInitialized) gattManager.isPaired else false
    }

    override fun setLocked(lock: Boolean) {
        pairingPending = lock
    }

    override var linked: Boolean
        get() = super.linked
        set(linked) {
            super.linked = linked
            // If connect never ran, the manager access throws and the exception is ignored, so
            // super.linked is still set.
            try {
                gattManager.isPaired = false
                gattManager.macAddress = ""

                gattManager.password = listOf<Byte>(0, 0, 0, 0)
            } catch (e: Exception) {
            }
        }

    override fun setPassword(psw: List<Byte>) {

        // Password and MAC are stored on the manager before sendIdentifier is called.
        gattManager.password = psw
        gattManager.macAddress = mac

        gattManager.sendIdentifier()
    }

    override fun configure() {

        // Auth uses the parser's current random value, so it depends on data already parsed.
        gattManager.sendAuth(receiveBuffer.random)

        if (variantOne) {
            gattManager.reset()
            gattManager.sendTimeSync()
            gattManager.sendSyncRequest()
            // Marks the manager paired locally, which the pairing timeout checks.
            gattManager.isPaired = true
        }
        else {
            gattManager.sendTimeSync()
        }
    }

    /**
     * Maps manager events onto Device notifications; several events are only logged.
     */
    private inner class GattCallbacks : GattCallbackListener {
        override fun onBonded(device: BluetoothDevice) {
            Logs.info(tag, "GEMINI: onBonded")
        }

        override fun onBondingFailed(device: BluetoothDevice) {
            Logs.info(tag, "GEMINI: onBondingFailed")
        }

        override fun onBondingRequired(device: BluetoothDevice) {
            Logs.info(tag, "GEMINI: onBondingRequired")
        }

        override fun onDeviceConnected(device: BluetoothDevice) {
            Logs.info(tag, "GEMINI: onDeviceConnected")
        }

        override fun onDeviceConnecting(device: BluetoothDevice) {
            Logs.info(tag, "GEMINI: onDeviceConnecting")
            notifyOnDeviceConnecting()
        }

        override fun onDeviceDisconnected(device: BluetoothDevice) {
            Logs.info(tag, "GEMINI: onDeviceDisconnected")
            if (variantOne) {
                // On the "1" path a disconnect ends the pairing attempt early, reporting pairing
                // status before the disconnect.
                pairingTimeout.cancel()
                notifyOnDevicePairingStatus()
            }
            notifyOnDeviceDisconnected()
        }

        override fun onDeviceDisconnecting(device: BluetoothDevice) {
            Logs.info(tag, "GEMINI: onDeviceDisconnecting")
        }

        override fun onDeviceNotSupported(device: BluetoothDevice) {
            Logs.info(tag, "GEMINI: onDeviceNotSupported")
        }

        override fun onDeviceReady(device: BluetoothDevice) {
            Logs.info(tag, "GEMINI: onDeviceReady")
            // Readiness, not the raw connection, is what listeners see as connected.
            notifyOnDeviceConnected()
        }

        override fun onError(device: BluetoothDevice, message: String, errorCode: Int) {
            Logs.info(tag, "GEMINI: onError: $errorCode $message")
            // On the "1" path any error counts as a failed pairing: it clears paired, stops the
            // timer and reports both pairing status and a connection error.
            if (variantOne) {
                gattManager.isPaired = false
                pairingTimeout.cancel()
                notifyOnDevicePairingStatus()
                notifyOnDeviceConnectionError(errorCode, message)
                return
            }
            // Other devices report a measurement error while connected and a connection error
            // otherwise.
            if (isConnected()) {
                notifyOnDeviceMeasureError(errorCode, message)
            }
            else {
                notifyOnDeviceConnectionError(errorCode, message)
            }
        }

        override fun onLinkLossOccurred(device: BluetoothDevice) {
            Logs.info(tag, "GEMINI: onLinkLossOccurred")
            notifyOnDeviceDisconnected()
        }

        override fun onServicesDiscovered(device: BluetoothDevice, optionalServicesFound: Boolean) {
            Logs.info(tag, "GEMINI: onServicesDiscovered")
        }

        override fun onDataReceived(device: BluetoothDevice, bytes: ByteArray?) {
            // Each payload is logged twice, signed and then unsigned, e.g. byte -56 appears as
            // "-56" and as "200".
            Logs.debug(tag) {
                "GEMINI: onDataReceived: " + (if (bytes != null) bytes.joinToString { toDecimalText(it) } else null)
            }
            Logs.debug(tag) { "## " + (if (bytes != null) bytes.joinToString { unsignedText(it) } else null) }
            // Null payloads are logged as null and not parsed.
            if (bytes != null) {
                receiveBuffer.parse(bytes)
            }

        }

        override fun onDataSent(device: BluetoothDevice, bytes: ByteArray?) {
            Logs.verbose(tag, "onDataSent")
        }

        override fun onMeasureNotifReceived(device: BluetoothDevice, bytes: ByteArray?) {
            Logs.info(tag, "GEMINI: onMeasureNotifReceived: " + (if (bytes != null) bytes.joinToString {
                notificationText(it)
            } else null))
            if (bytes != null) {
                receiveBuffer.parse(bytes)
            }
        }

        override fun onMeasureIndReceived(device: BluetoothDevice, bytes: ByteArray?) {
            Logs.info(tag, "GEMINI: onMeasureIndReceived: " + (if (bytes != null) bytes.joinToString {
                indicationText(it)
            } else null))
            if (bytes != null) {
                receiveBuffer.parse(bytes)
            }
        }

        override fun onBatteryReceived(device: BluetoothDevice, batteryLevel: Int) {
            Logs.info(tag, "GEMINI: onBatteryReceived: $batteryLevel")

            // Listeners are notified only on a change, so two readings of 80 in a row give one
            // update.
            if (battery != batteryLevel) {
                battery = batteryLevel
                notifyOnDeviceStatusUpdate()
            }
        }

        private fun toDecimalText(value: Byte): CharSequence {
            return value.toString()
        }

        private fun indicationText(value: Byte): CharSequence {
            // Masking with 0xFF gives the unsigned value, e.g. -1 becomes 255.
            return (value.toInt() and 0xFF).toString()
        }

        private fun notificationText(value: Byte): CharSequence {
            return (value.toInt() and 0xFF).toString()
        }

        private fun unsignedText(value: Byte): CharSequence {

            return (value.toInt() and 0xFF).toString()
        }
    }

    companion object {

        private val TAG = GeminiDevice::class.java.simpleName

        private val tag: String
            get() = TAG

        // Compares the four hex byte pairs at the start of the account with the
        // first four characters of the gateway id's hash, the identifier that sendIdentifier sends.
        fun verifyPassword(account: String): Boolean {
            // Parses characters 0..7 as four two-digit hex numbers; fewer than eight characters
            // throws StringIndexOutOfBoundsException and non-hex digits throw
            // NumberFormatException.
            val result = listOf<Int>(
                Integer.parseInt(account.substring(0..1), 16) and 0xff,
                Integer.parseInt(account.substring(2..3), 16) and 0xff,
                Integer.parseInt(account.substring(4..5), 16) and 0xff,
                Integer.parseInt(account.substring(6..7), 16) and 0xff
            )

            val password = StringUtilsKt.md5Hex(PreferenceStore.getDeviceId())

            // Walks the hash characters, comparing each char code with the parsed value at the
            // same index, e.g. an account starting "61626364" gives 97, 98, 99, 100 and matches a
            // hash starting "abcd".
            password.forEachIndexed { index, char ->

                if (index == 4)
                    // Reaching index 4 means the first four all matched.
                    return true


                if (result[index] != char.code and 0xFF) {
                    return false
                }
            }

            // Only reached when the hash has four or fewer characters.
            return false
        }
    }
}
