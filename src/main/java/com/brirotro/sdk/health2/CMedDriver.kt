/*
 * Connects DriverInfo.CMED devices to Bluetooth pairing. A PairingRequestReceiver is created with
 * this driver as its observer, registered in setContext and unregistered in teardown. When a
 * pairing request arrives, the requesting address is compared against every tracked device. On a
 * match, the receiver's abort is called and the bond is created with a PIN. After a connection
 * timeout on a device that is not receiving data, every tracked device is disconnected and the
 * list is emptied.
 */
package com.brirotro.sdk.health2

import android.bluetooth.BluetoothDevice
import android.content.Context
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.broadcast.PairingListener
import com.brirotro.sdk.broadcast.PairingRequestReceiver
import com.brirotro.sdk.log.Logs

internal class CMedDriver(ctx: Context, private val listener: IDeviceListener) : Driver(ctx), PairingListener {
    companion object {
        val TAG: String = CMedDriver::class.java.simpleName

        private fun disconnectDevice(unused: String, dev: Device) {
            dev.disconnect()
        }

        /**
         * Both MACs have their colons removed, and equals ignores case, so "AA:BB:CC:DD:EE:FF"
         * matches "aabbccddeeff".
         */
        private fun pairIfMatches(targetMac: String, driver: CMedDriver, device: BluetoothDevice, unused: String, dev: Device) {
            val devMac = dev.mac.replace(":", "")
            if (devMac.equals(targetMac, true)) {
                driver.pairingReceiver.abort()
                // answer the pairing request of a known device with its fixed PIN
                val pin = "111111".toByteArray()
                device.setPin(pin)
                device.createBond()
                Logs.debug(TAG, "CMedDriver:: onBluetoothPairingRequest")
            }
        }
    }

    override var driverInfo: DriverInfo = DriverInfo.CMED

    val pairingReceiver: PairingRequestReceiver = PairingRequestReceiver().apply {
        addObserver(this@CMedDriver)
    }

    override fun configure(driverInfo: DriverInfo) {
        this.driverInfo = driverInfo
    }

    override fun setContext(ctx: Context) {
        super.setContext(ctx)
        // If the context reference no longer yields a context, the receiver is never registered.
        val curCtx = contextRef.get() ?: return
        pairingReceiver.register(curCtx)
    }

    override fun teardown() {
        super.teardown()
        // Unregistering uses the same context lookup, so with no context the receiver stays
        // registered.
        val curCtx = contextRef.get() ?: return
        pairingReceiver.unregister(curCtx)
    }

    override fun onPairingRequest(device: BluetoothDevice) {
        // The address becomes, for example, "AABBCCDDEEFF", the same form pairIfMatches builds
        // from each tracked dev.mac.
        val mac = device.address.replace(":", "")
        forEachDevice { unused, dev ->
            pairIfMatches(mac, this, device, unused, dev)
        }
    }

    override val deviceListener: IDeviceListener
        get() = listener

    override fun onConnectionTimeout(device: Device) {
        super.onConnectionTimeout(device)
        if (!device.isReceivingData) {
            forEachDevice { unused, dev ->
                disconnectDevice(unused, dev)
            }
            // The list is cleared only after the loop, so every device still in it has been
            // disconnected first.
            clearDevices()
        }
    }
}
