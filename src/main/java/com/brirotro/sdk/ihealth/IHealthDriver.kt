/*
 * Bridges iHealthDevicesManager events to the Device objects a Driver tracks. The callback hands
 * each event to the device that invokeIfPresent finds for its MAC. Connection-state codes become
 * listener notifications. Notify events go to IHealthDevice.handleAction. Subclasses register this
 * callback in their init blocks.
 */
package com.brirotro.sdk.ihealth

import android.content.Context
import com.ellelor.communication.manager.iHealthDevicesCallback
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.brirotro.sdk.log.Logs

abstract class IHealthDriver(ctx: Context, override val deviceListener: IDeviceListener) :
    Driver(ctx) {

    val callback = object : iHealthDevicesCallback() {
        override fun onDeviceConnectionStateChange(mac: String, type: String?, state: Int, err: Int, info: Map<*, *>?) {
            this@IHealthDriver.invokeIfPresent(mac) { _, device ->
                // 0: connecting, 1: connected, 2: disconnected, 3: connection failed
                when (state) {
                    0 -> device.notifyOnDeviceConnecting()
                    // If a disconnect was requested, a connection that completes is closed at once
                    // without announcing it. The flag is cleared even if disconnect throws.
                    1 -> {
                        val dev = device as IHealthDevice<*>
                        // Check if a disconnect has been requested
                        if (dev.isDisconnectRequested) {
                            try {
                                dev.disconnect()
                            } finally {
                                dev.isDisconnectRequested = false
                            }
                        } else {
                            // Otherwise, listeners hear about the connection first, then battery
                            // and function info are requested.
                            device.notifyOnDeviceConnected()
                            dev.onConnected()
                            dev.queryFunctionInfo()
                        }
                    }
                    2 -> device.notifyOnDeviceDisconnected()
                    3 -> {
                        Logs.error(TAG, "cannot connect to $driverInfo $mac")
                        device.notifyOnDeviceConnectionError(0, "generic error")
                        // Cleanup after a failed connection is best effort. If disconnect throws,
                        // the disconnected notification is also skipped.
                        try {
                            device.disconnect()
                            device.notifyOnDeviceDisconnected()
                        } catch (ignored: Exception) {
                        }
                    }
                }
            }
        }

        override fun onDeviceNotify(mac: String, type: String, action: String, msg: String?) {
            this@IHealthDriver.invokeIfPresent(mac) { _, device ->
                val dev = device as IHealthDevice<*>
                dev.handleAction(action, msg ?: "")
            }
        }
    }

    companion object {
        val TAG: String = IHealthDriver::class.java.simpleName
    }
}
