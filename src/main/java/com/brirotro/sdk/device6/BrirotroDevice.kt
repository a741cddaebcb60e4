/*
 * Wraps one scanned wearable as a gateway Device: it opens a BLE link through BrirotroGattManager,
 * feeds every received byte to a PacketParser, and turns decoded status packets into Parameter
 * updates. The parser is given this object as its PacketCallback. Status, init requests and
 * firmware info come in through the onStatus, onInitRequested and onConfig overrides. onConfig
 * sets rrSupported, which onStatus reads before it reports respiration rate. The manager is
 * created lazily by connect and then shared by disconnect, onInitRequested and the gatt callback.
 */
package com.brirotro.sdk.device6

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.brirotro.sdk.bluetooth.BluetoothBondHelper
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.parameter.ActivityParameter
import com.brirotro.sdk.parameter.AwakeParameter
import com.brirotro.sdk.parameter.HrParameter
import com.brirotro.sdk.parameter.HrvParameter
import com.brirotro.sdk.parameter.RrParameter
import com.brirotro.sdk.parameter.SkinTempParameter
import com.brirotro.sdk.parameter.Spo2Parameter
import com.brirotro.sdk.parameter.StepsParameter
import java.lang.ref.WeakReference
import java.util.ArrayList
import no.nordicsemi.android.support.v18.scanner.ScanResult

class BrirotroDevice(ctx: Context, result: ScanResult) : Device(result.device.address, result.rssi), PacketCallback {
    companion object {
        val TAG: String = BrirotroDevice::class.java.simpleName
    }

    /**
     * Holds the application context weakly, so the device object does not keep it alive; connect
     * and disconnect skip their Android work once it has been cleared.
     */
    val contextRef: WeakReference<Context>
    var parser : PacketParser
    var firmware: FirmwareVersion? = null
    // Set when the firmware reports version 4.6 or later
    private var rrSupported = false
    /**
     * Created on the first connect that finds a context. disconnect and onInitRequested must only
     * run after that, or the lateinit access throws.
     */
    lateinit var manager: BrirotroGattManager

    init {
        // The serial is the MAC without separators, e.g. "AA:BB:CC:DD:EE:FF" becomes
        // "AABBCCDDEEFF".
        serial = mac.replace(":", "")
        contextRef = WeakReference(ctx.applicationContext)
        parser = PacketParser(this)
    }

    /**
     * Reports connecting, requests a bond, then queues a GATT connect with auto-connect and up to
     * 3 retries 100 ms apart. If the context is gone, only the connecting notice is sent.
     */
    override fun connect() {
        if (isConnected()) return
        notifyOnDeviceConnecting()
        contextRef.get()?.apply {
            val device = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter.getRemoteDevice(mac)
            device.createBond()
            // The manager and its callbacks are built once and reused on later connects.
            if (!::manager.isInitialized) {
                manager = BrirotroGattManager(this)
                manager.setGattCallbacks(gattCallback)
            }
            manager.connect(device)
                .useAutoConnect(true)
                .retry(3, 100)
                .enqueue()
        }
    }

    /**
     * close runs whether the disconnect request succeeds or fails. The bond is removed only when
     * linked is false.
     */
    override fun disconnect() {
        manager.disconnect()
            .done { manager.close() }
            .fail { _, _ -> manager.close() }
            .enqueue()
        contextRef.get()?.apply {
            if (!linked)
                BluetoothBondHelper.removeBond(this, this@BrirotroDevice)
        }
    }

    override fun start() {
    }

    override fun stop() {
    }

    /**
     * Inactive packets are dropped. Each reading is added only when it is positive, and each sits
     * in its own try, so a parameter that fails to build is skipped without losing the others.
     */
    override fun onStatus(packet: DeviceStatus) {
        if (!packet.active) return
        val list = ArrayList<Parameter>()
        try {
            if (packet.heartRate > 0) {
                val v = packet.heartRate
                val p = HrParameter(v, info.source)
                list.add(p)
            }
        } catch (e: Exception) {
        }
        try {
            // Respiration rate is only reported after onConfig has seen firmware 4.6 or later.
            if (rrSupported && packet.respirationRate > 0) {
                val v = packet.respirationRate
                val p = RrParameter(v, info.source)
                list.add(p)
            }
        } catch (e: Exception) {
        }
        try {
            if (packet.spo2 > 0) {
                val v = packet.spo2
                val p = Spo2Parameter(v, info.source)
                list.add(p)
            }
        } catch (e: Exception) {
        }
        try {
            if (packet.temperature > 0.0f) {
                val v = packet.temperature
                val p = SkinTempParameter(v, info.source)
                list.add(p)
            }
        } catch (e: Exception) {
        }
        // HRV is accepted for any nonzero value, negative ones included, and is built outside a
        // try.
        if (packet.hrv != 0) {
            val v = packet.hrv
            val p = HrvParameter(v, info.source)
            list.add(p)
        }
        try {
            if (packet.steps > 0) {
                val v = packet.steps
                val p = StepsParameter(v, info.source)
                list.add(p)
            }
        } catch (e: Exception) {
        }
        try {
            if (packet.awakeState > 0) {
                // The awake state is shifted down by one before it is reported, e.g. 1 becomes 0
                // and 2 becomes 1.
                val v = packet.awakeState - 1
                val p = AwakeParameter(v, info.source)
                list.add(p)
            }
        } catch (e: Exception) {
        }
        try {
            if (packet.activity > 0) {
                val v = packet.activity
                val p = ActivityParameter(v, info.source)
                list.add(p)
            }
        } catch (e: Exception) {
        }
        // update is skipped when no reading passed its check.
        if (list.size > 0)
            update(list)
    }

    override fun onInitRequested() {
        // The three writes are queued in this order, init, config and then time sync, and are sent
        // in that order.
        manager.sendInit()
        manager.sendConfigCommand()
        manager.sendTimeSync()
    }

    override fun onConfig(data: FirmwareVersion) {
        Logs.info(TAG, "O1000MDevice:: firmware: ${data.major}.${data.minor} build ${data.build}")
        firmware = data
        // Version is major.minor. 4.6, 4.10 and 5.0 enable RR; 4.5 does not. The flag is never
        // cleared once set.
        if (data.major > 4 || (data.major == 4 && data.minor >= 6))
            rrSupported = true
    }

    /**
     * Keeps the device's connection state in step with the link and asks for a bond again when
     * linked is true but the device is not bonded.
     */
    private val gattCallback = object : GattCallback() {
            override fun onDeviceConnecting(device: BluetoothDevice) {
                Logs.info(TAG, "onDeviceConnecting")
                if (linked && device.bondState != BluetoothDevice.BOND_BONDED)
                    device.createBond()
            }

            override fun onDeviceConnected(device: BluetoothDevice) {
                Logs.info(TAG, "onDeviceConnected")
                notifyOnDeviceConnected()
            }

            override fun onDeviceDisconnecting(device: BluetoothDevice) {
                Logs.info(TAG, "onDeviceDisconnecting")
            }

            override fun onDeviceDisconnected(device: BluetoothDevice) {
                Logs.warn(TAG, "onDeviceDisconnected")
                notifyOnDeviceDisconnected()
            }

            override fun onDeviceReady(device: BluetoothDevice) {
                Logs.info(TAG, "onDeviceReady")
            }

            override fun onDeviceNotSupported(device: BluetoothDevice) {
                Logs.error(TAG, "onDeviceNotSupported")
            }

            // A link loss is reported to listeners as a disconnect.
            override fun onLinkLossOccurred(device: BluetoothDevice) {
                Logs.warn(TAG, "O1000MDevice::onLinkLossOccurred")
                notifyOnDeviceDisconnected()
                if (linked && device.bondState != BluetoothDevice.BOND_BONDED)
                    device.createBond()
            }

            override fun onServicesDiscovered(device: BluetoothDevice, optionalServicesFound: Boolean) {
                Logs.info(TAG, "O1000MDevice::onServicesDiscovered")
            }

            override fun onDataReceived(device: BluetoothDevice, data: ByteArray?) {
                // The message is only built when debug logging is enabled
                Logs.debug(TAG) { "onDataReceived ${data?.joinToString(", ") { it.toString() }}" }
                // Bytes reach the parser one at a time, so framing packets across notifications is
                // the parser's job.
                data?.forEach { parser.parse(it) }
            }

            override fun onDataSent(device: BluetoothDevice, data: ByteArray?) {
                Logs.verbose(TAG, "onDataSent $data")
            }

            override fun onBonded(device: BluetoothDevice) {
                Logs.info(TAG, "O1000MDevice::onBonded")
            }

            override fun onBondingRequired(device: BluetoothDevice) {
                Logs.info(TAG, "O1000MDevice::onBondingRequired")
                if (linked && device.bondState != BluetoothDevice.BOND_BONDED)
                    device.createBond()
            }

            override fun onBondingFailed(device: BluetoothDevice) {
                Logs.error(TAG, "O1000MDevice::onBondingFailed")
            }

            override fun onError(device: BluetoothDevice, message: String, errorCode: Int) {
                Logs.error(TAG, "onError $errorCode $message")
            }
        }
}
