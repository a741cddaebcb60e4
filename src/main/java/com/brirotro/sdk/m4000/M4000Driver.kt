/*
 * Adapts M4000 devices to the shared Driver base: constructing it initializes the
 * ConnectionManager2 singleton, and its overrides handle connect, disconnect and unlink events for
 * the devices this driver holds.
 */
package com.brirotro.sdk.m4000

import android.content.Context
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.ble2.ConnectionManager2
import com.brirotro.sdk.log.Logs

class M4000Driver(ctx: Context, listener: IDeviceListener) : Driver(ctx) {

    companion object {
        private val TAG: String = M4000Driver::class.java.simpleName
        internal val tag: String get() = TAG
    }

    val context: Context = ctx

    override val deviceListener: IDeviceListener = listener

    override var driverInfo: DriverInfo = DriverInfo.M4000

    init {
        // Passes the application context so the connection manager does not keep the caller's
        // shorter-lived context.
        ConnectionManager2.initialize(ctx.applicationContext)
    }

    override fun onDeviceConnected(device: Device) {
        super.onDeviceConnected(device)
        val dev = device as M4000Device
    }

    override fun onDeviceDisconnected(device: Device) {
        // Cancels any pending call of the base driver before the device is marked disconnected.
        this.pendingCall?.cancel()
        Logs.info(Driver.tag, "Driver.onDeviceDisconnected :: ${device.info.manufacturer} ${device.info.model} [${device.serial}]")
        device.status = Device.Status.DISCONNECTED
    }

    override fun onDeviceUnlink(dev: Device) {
        ConnectionManager2.getInstance().clearPeripherals()
        try {
            // deleteFile returns false when no file of that name exists in app-private storage,
            // and that result is only logged.
            val result = context.deleteFile("TIOKnownPeripheralAddresses")
            Logs.debug(TAG, "M4000Driver.onDeviceUnlink:: clear TIOKnownPeripheralAddresses :: $result")
        } catch (ex: Exception) {

        }
        this.clearDevices()
    }
}
