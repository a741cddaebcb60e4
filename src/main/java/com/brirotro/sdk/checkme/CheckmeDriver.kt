/*
 * Driver for the Checkme O2 that starts with DriverInfo.CHECKME_O2 and exposes the given listener
 * as deviceListener.
 */
package com.brirotro.sdk.checkme

import android.content.Context
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo

/** The driver of the Checkme O2 oximeters that device10.DeviceScanner finds (CheckmeDevice). */
class CheckmeDriver(ctx: Context, override val deviceListener: IDeviceListener) : Driver(ctx) {
    override var driverInfo: DriverInfo = DriverInfo.CHECKME_O2

    /**
     * Takes any DriverInfo as is and replaces the default.
     */
    override fun configure(info: DriverInfo) {
        driverInfo = info
    }
}
