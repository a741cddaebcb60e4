/*
 * Driver that keeps the given device listener and its driver info, which starts as
 * DriverInfo.GEMINI and is replaced wholesale by whatever configure receives.
 */
package com.brirotro.sdk.device2

import android.content.Context
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo

class GeminiDriver(ctx: Context, deviceListener: IDeviceListener) : Driver(ctx) {

    override val deviceListener: IDeviceListener = deviceListener
    override var driverInfo: DriverInfo = DriverInfo.GEMINI

    override fun configure(info: DriverInfo) {
        driverInfo = info
    }

    companion object {
        val TAG: String = GeminiDriver::class.java.simpleName
    }
}
