package com.brirotro.sdk.device2

import android.content.Context
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo

class GeminiDriver(ctx: Context, deviceListener: IDeviceListener) : Driver(ctx) {

    private val listener: IDeviceListener = deviceListener
    override var driverInfo: DriverInfo = DriverInfo.GEMINI

    override fun getDeviceListener(): IDeviceListener {
        return listener
    }

    companion object {
        val TAG: String = GeminiDriver::class.java.simpleName
    }
}
