/*
 * Bridges the health monitor service into the generic driver lifecycle. setContext binds the
 * monitor service with the application context and registers this driver as its callback, and
 * teardown unbinds it, so setContext must come before teardown. Failures are handled in two ways:
 * an SDK error disconnects every tracked device and clears the list, while a connection timeout
 * drops devices only when that device is not receiving data.
 */
package com.brirotro.sdk.linktop

import android.content.Context
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.health.BaseMonitor
import com.brirotro.sdk.health.HealthMonitor
import com.brirotro.sdk.log.Logs

class LinktopDriver(ctx: Context, listener: IDeviceListener) :
    Driver(ctx), BaseMonitor.MonitorCallback {
    override var driverInfo = DriverInfo.DEFAULT
    val context: Context
    private val listener: IDeviceListener
    override fun configure(driverInfo: DriverInfo) {
        this.driverInfo = driverInfo
    }

    override fun setContext(ctx: Context) {
        super.setContext(ctx)
        // The application context is used rather than the passed context, and passing this as the
        // callback is what routes monitor errors to onSdkError.
        HealthMonitor.getInstance().bindService("HealthMonitor", ctx.applicationContext, this)
    }

    override fun teardown() {
        super.teardown()
        HealthMonitor.getInstance().unbindService()
    }

    override fun onStart() {

    }

    override fun onStop() {

    }

    override val deviceListener: IDeviceListener
        get() = listener

    override fun onConnectionTimeout(device: Device) {
        super.onConnectionTimeout(device)
        // A device that times out but is still streaming data is kept; only a silent one is
        // disconnected before the device list is cleared.
        if (!device.isReceivingData) {
            device.disconnect()
            clearDevices()
        }

    }

    override fun onSdkError(err: Throwable) {
        Logs.info(TAG, "linktop:: onSDKThrowable:: ${err.message}")
        // Every device is disconnected before the list is cleared, so none stays connected without
        // being tracked.
        forEachDevice { _, dev -> dev.disconnect() }
        clearDevices()
    }


    companion object {
        val TAG: String = LinktopDriver::class.java.simpleName
    }

    init {
        this.context = ctx
        this.listener = listener
    }
}
