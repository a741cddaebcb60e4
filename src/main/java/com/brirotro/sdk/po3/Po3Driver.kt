/*
 * Connects Po3Device objects to the device manager's callbacks. Construction initializes
 * IHealthManager, unregisters any callback left by an earlier driver, then registers this driver's
 * callback filtered to DEVICE_TYPE. Connection-state changes map onto the device's notify methods,
 * and every other notification goes to Po3Device.handleAction. The callback id lives in the
 * companion object, so it is shared by all instances and each new driver replaces the previous
 * one's registration.
 */
package com.brirotro.sdk.po3

import android.content.Context
import com.ellelor.communication.manager.iHealthDevicesCallback
import com.ellelor.communication.manager.iHealthDevicesManager
import com.dorsaza.app.digistatgateway.DigistatGatewayApp
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.device4.IHealthManager
import com.brirotro.sdk.log.Logs

class Po3Driver(context: Context, override val deviceListener: IDeviceListener) : Driver(context) {
    override var driverInfo: DriverInfo = DriverInfo.PO3

    override fun configure(info: DriverInfo) {
        driverInfo = info
    }

    companion object {
        val TAG: String = Po3Driver::class.java.simpleName
        const val DEVICE_TYPE = "PO3"

        /**
         * Holds -1 until the first registration; afterwards it keeps the id from
         * registerClientCallback so that the next construction can unregister it.
         */
        var callbackId = -1
    }

    val callback: iHealthDevicesCallback = object : iHealthDevicesCallback() {
        override fun onDeviceConnectionStateChange(mac: String?, type: String?, status: Int, action: Int, map: Map<*, *>?) {
            mac?.let {
                // The lambda runs only for a device this driver knows. When invokeIfPresent
                // returns false, the manager's control for the address is told to disconnect so
                // the link does not stay open.
                if (!invokeIfPresent(it) { _, device ->
                    when(status) {
                        // connecting
                        0 -> {
                            device.notifyOnDeviceConnecting()
                        }
                        // connected
                        1 -> {
                            // The cast requires every device tracked by this driver to be a
                            // Po3Device.
                            val po3Device = device as Po3Device
                            // A connection that completes after disconnect() was requested is
                            // closed again instead of being reported. disconnect() itself sets the
                            // flag back to true, so the finally block clears it afterwards, and
                            // the next connect is then reported normally.
                            if (po3Device.disconnectedByUser) {
                                try {
                                    po3Device.disconnect()
                                } finally {
                                    po3Device.disconnectedByUser = false
                                }
                            } else {
                                po3Device.notifyOnDeviceConnected()

                                // The reply comes back later as a battery_po notification through
                                // onDeviceNotify, which updates the battery field and notifies
                                // listeners.
                                po3Device.requestBattery()
                            }
                        }
                        // disconnected
                        2 -> {
                            device.notifyOnDeviceDisconnected()
                        }
                        // connection failed
                        3 -> {
                            Logs.error(TAG, "cannot connect to ${driverInfo} $mac")
                            // The error is reported before the cleanup. If getPo3Control or
                            // disconnect throws, the exception is swallowed and
                            // notifyOnDeviceDisconnected is skipped.
                            device.notifyOnDeviceConnectionError(0, "generic error")
                            try {
                                iHealthDevicesManager.getInstance().getPo3Control(mac)?.disconnect()
                                device.notifyOnDeviceDisconnected()
                            } catch (_: Exception) {

                            }
                        }
                        // reconnecting
                        4 -> {
                            Logs.warn(TAG, "trying to reconnecto to ${driverInfo} $mac")
                        }
                    }
                }) {
                    // no known device for this address
                    iHealthDevicesManager.getInstance().getPo3Control(it)?.disconnect()
                }
            }
        }
        
        override fun onDeviceNotify(mac: String, deviceType: String, action: String, message: String) {
            // Notifications for addresses with no known device are ignored.
            invokeIfPresent(mac) { _, device ->
                (device as Po3Device).handleAction(action, message)
            }
        }
    }

    init {
        // The application context must be a DigistatGatewayApp, otherwise this cast throws during
        // construction.
        IHealthManager.initialize(context.applicationContext as DigistatGatewayApp)

        if (callbackId != -1) {
            // Failure to unregister the old id is ignored, so the new callback is still
            // registered.
            try {
                iHealthDevicesManager.getInstance().unRegisterClientCallback(callbackId)
            } catch (_: Exception) {

            }
        }

        callbackId =  iHealthDevicesManager.getInstance().registerClientCallback(callback)
        // The filter uses the same DEVICE_TYPE string that Po3Device.connect passes to
        // connectDevice.
        iHealthDevicesManager.getInstance().addCallbackFilterForDeviceType(callbackId, DEVICE_TYPE)
    }
}
