/*
 * An abstract driver turns connection-state and notify events from an iHealthDevicesCallback into
 * calls on the device that invokeIfPresent finds for the event's MAC address. State codes 0 to 3
 * stand for connecting, connected, disconnected and failed. A connect event either tears down a
 * device flagged as disconnected or announces it and refreshes it. Notify events pass their action
 * and data to the device's handleAction.
 */
package com.brirotro.sdk.device5

import android.content.Context
import com.ellelor.communication.manager.iHealthDevicesCallback
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.brirotro.sdk.log.Logs

abstract class AbstractDeviceDriver(ctx: Context, private val listener: IDeviceListener) : Driver(ctx) {

    companion object {
        val tag = AbstractDeviceDriver::class.java.simpleName
    }

    override val deviceListener: IDeviceListener
        get() = listener

    /**
     * Codes other than 0 to 3 match no branch of the when below, so they do nothing.
     */
    val callback = object : iHealthDevicesCallback() {
        override fun onDeviceConnectionStateChange(
            mac: String,
            deviceType: String?,
            state: Int,
            reason: Int,
            extras: MutableMap<*, *>?
        ) {
            this@AbstractDeviceDriver.invokeIfPresent(mac) { _, device ->
                when (state) {
                    // disconnected
                    2 -> {
                        device.notifyOnDeviceDisconnected()
                    }
                    // connected
                    1 -> {
                        // This cast assumes that every device reached here is an IhealthDevice;
                        // any other type throws ClassCastException.
                        device as IhealthDevice<*>
                        // A flagged device is disconnected instead of announced. The finally
                        // clears the flag even if disconnect throws, so the next connected event
                        // is reported normally.
                        if (device.disconnected) {
                            try {
                                device.disconnect()
                            } finally {
                                device.disconnected = false
                            }
                        } else {
                            device.notifyOnDeviceConnected()
                            device.refresh()
                        }
                    }
                    // connecting
                    0 -> {
                        device.notifyOnDeviceConnecting()
                    }
                    // connection failed
                    3 -> {
                        Logs.error(tag, "cannot connect to $driverInfo $mac")
                        // The callback's reason is not passed on; every failure is reported as
                        // code 0 with a fixed message.
                        device.notifyOnDeviceConnectionError(
                            0,
                            "generic error"
                        )
                        // Best-effort cleanup; failures are ignored.
                        try {
                            // Both calls share one try, so if disconnect throws, the disconnected
                            // notification is skipped as well.
                            device.disconnect()
                            device.notifyOnDeviceDisconnected()
                        } catch (ex: Exception) {
                        }
                    }
                }
            }
        }

        override fun onDeviceNotify(
            mac: String,
            deviceType: String,
            action: String,
            data: String?
        ) {
            // A null data value becomes an empty string, so handleAction never receives null.
            invokeIfPresent(mac) { _, device ->
                (device as IhealthDevice<*>).handleAction(action, data ?: "")
            }
        }
    }
}
