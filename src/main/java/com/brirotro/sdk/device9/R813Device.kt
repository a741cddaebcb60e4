/*
 * Wraps one scanned peripheral as a gateway Device, keyed by MAC address, with the colon-free MAC
 * as its serial. connect lazily creates one R813BleManager, registers the inner listener object
 * with it, and queues the connection. The manager reports link events back to that listener, which
 * turns them into Device notifications. Incoming payloads are decoded into weight readings and
 * pushed through update. The measuring flag set by a reading decides whether a measure-stopped
 * notice comes before the disconnected notice.
 */
package com.brirotro.sdk.device9

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.brirotro.sdk.bluetooth.BluetoothBondHelper
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.parameter.WeightParameter
import com.brirotro.sdk.util5.NumberBytesKt.bytesToUnsignedShortLe
import no.nordicsemi.android.support.v18.scanner.ScanResult
import java.lang.ref.WeakReference

internal class R813Device(ctx: Context, result: ScanResult) :
    Device(result.getDevice().getAddress(), result.rssi)
{
    companion object
    {
        val tag = R813Device::class.java.simpleName
    }

    lateinit var manager: R813BleManager

    /**
     * Only the application context is kept, and only weakly; if it has been collected, connect
     * does nothing beyond the connecting notice.
     */
    val contextRef: WeakReference<Context>

    private val gattCallback = object : R813DataListener
    {
        // Becomes true after the first decoded reading; it is cleared on connect and again once
        // the stop notice has been sent.
        var measuring = false

        override fun onBonded(device: BluetoothDevice)
        {
            Logs.info(tag, "R813Device::onBonded")
        }

        override fun onBondingFailed(device: BluetoothDevice)
        {
            Logs.error(tag, "R813Device::onBondingFailed")
        }

        override fun onBondingRequired(device: BluetoothDevice)
        {
            Logs.info(tag, "R813Device::onBondingRequired")
        }

        override fun onDeviceConnected(device: BluetoothDevice)
        {
            Logs.info(tag, "R813Device::onDeviceConnected")
            measuring = false
            notifyOnDeviceConnected()
        }

        override fun onDeviceConnecting(device: BluetoothDevice)
        {
            Logs.info(tag, "R813Device::onDeviceConnecting")
        }

        override fun onDeviceDisconnected(device: BluetoothDevice)
        {
            Logs.warn(tag, "R813Device::onDeviceDisconnected")
            // Listeners get measure-stopped before disconnected, but only if a reading arrived
            // since the last connect.
            if (measuring)
            {
                notifyOnDeviceMeasureStopped()
                measuring = false
            }
            notifyOnDeviceDisconnected()
        }

        override fun onDeviceDisconnecting(device: BluetoothDevice)
        {
            Logs.info(tag, "R813Device::onDeviceDisconnecting")
        }

        override fun onDeviceNotSupported(device: BluetoothDevice)
        {
            Logs.error(tag, "R813Device::onDeviceNotSupported")
        }

        override fun onDeviceReady(device: BluetoothDevice)
        {
            Logs.info(tag, "R813Device::onDeviceReady")
        }

        override fun onError(device: BluetoothDevice, message: String, errorCode: Int)
        {
            Logs.error(tag, "R813Device::onError $errorCode $message")
        }

        override fun onLinkLossOccurred(device: BluetoothDevice)
        {
            Logs.warn(tag, "R813Device::onLinkLossOccurred")
            // A link loss is reported the same way as a normal disconnect.
            if (measuring)
            {
                notifyOnDeviceMeasureStopped()
                measuring = false
            }
            notifyOnDeviceDisconnected()
        }

        override fun onServicesDiscovered(
            device: BluetoothDevice,
            optionalServicesFound: Boolean
        )
        {
            Logs.info(tag, "R813Device::onServicesDiscovered")
        }

        override fun onDataReceived(
            device: BluetoothDevice,
            bytes: ByteArray?
        )
        {
            // The byte dump is only built when debug output is enabled
            Logs.debug(tag) { "R813Device::onDataReceived ${bytes?.joinToString { it.toString() }}" }
            // Payloads need at least 14 bytes, and a null payload counts as size 0. Shorter
            // payloads are logged and otherwise ignored.
            if (bytes?.size?:0 > 13)
            {
                val raw = bytesToUnsignedShortLe(
                    bytes!![11],
                    bytes!![12]
                )
                // The raw value from bytes 11 and 12 is divided by 100, so a raw 7250 becomes a
                // weight of 72.5.
                update(WeightParameter(raw.toFloat() / 100.0f, info.source))
                measuring = true
            }
        }
    }

    init
    {
        serial = mac.replace(":", "")
        contextRef = WeakReference(ctx.applicationContext)
    }

    override fun connect()
    {
        if (!isConnected())
        {
            notifyOnDeviceConnecting()

            val context = contextRef.get()
            if (null != context)
            {
                // This local manager is the system BluetoothManager and shadows the field; the BLE
                // manager is reached through this.manager.
                val manager = context!!.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                val device = manager.adapter.getRemoteDevice(mac)
                // The BLE manager is created once and reused on later connects, so gattCallback
                // stays its only registered listener.
                if (!this::manager.isInitialized)
                {
                    this.manager = R813BleManager(context)
                    this.manager.setGattCallbacks(gattCallback)
                }

                // Up to three retries, 100 ms apart, before the connect request fails.
                this.manager.connect(device).retry(3, 100).enqueue()
            }
        }
    }

    override fun disconnect()
    {
        // close runs whether the disconnect request succeeds or fails. connect must have created
        // the manager first, or this lateinit access throws.
        manager.disconnect()
            .done { manager.close() }
            .fail { _, _ -> manager.close() }
            .enqueue()
        // Sent right away, without waiting for the queued disconnect to finish.
        notifyOnDeviceDisconnected()

        val context = contextRef.get()
        if (null != context)
        {
            // The bond is removed only for devices that are not linked.
            if (!linked)
            {
                BluetoothBondHelper.removeBond(context, this)
            }
        }
    }

    override fun start()
    {
    }

    override fun stop()
    {
    }
}
