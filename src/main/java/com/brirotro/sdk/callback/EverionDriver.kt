/*
 * Driver for the DriverInfo.EVERION device kind that passes events to the listener given at
 * construction. When the connection timeout check fires, it reports an error for an unconnected
 * device or drops a connected one that reports no battery.
 */
package com.brirotro.sdk.callback

import android.content.Context
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.log.Logs

class EverionDriver(ctx: Context, private val listener: IDeviceListener) : Driver(ctx) {
    override val deviceListener: IDeviceListener
        get() = listener

    override var driverInfo: DriverInfo = DriverInfo.EVERION

    override fun onConnectionTimeout(device: Device) {
        if (!device.isConnected()) {
            Logs.warn(TAG, "device not connected after delayed check")
            device.notifyOnDeviceConnectionError(408, "cannot connect")
            return
        }
        // A connected device with a battery value of zero or below is treated as unable to
        // communicate and is removed by serial.
        if (device.battery <= 0) {
            Logs.warn(TAG, "device cannot communicate")
            removeDevice(device.serial)
        }
    }

    companion object {
        val TAG = EverionDriver::class.java.simpleName
    }
}
