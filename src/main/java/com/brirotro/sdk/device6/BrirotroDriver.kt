package com.brirotro.sdk.device6

import android.content.Context
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo

class BrirotroDriver(ctx: Context, listener: IDeviceListener) : Driver(ctx) {
    companion object {
        val TAG = BrirotroDriver::class.java.simpleName
    }

    /**
     * The listener passed at construction is the one reported to the base driver.
     */
    override val deviceListener: IDeviceListener = listener

    /**
     * Starts as DriverInfo.BRIROTRO, the key the wearable manager registers it under. It is a var,
     * so configure can replace it.
     */
    override var driverInfo: DriverInfo = DriverInfo.BRIROTRO

    override fun configure(info: DriverInfo) {
        driverInfo = info
    }
}
