/*
 * Driver for BP5 monitors. It initializes IHealthManager with the application object, which must
 * be a DigistatGatewayApp or the cast throws. It then replaces the shared callback registration
 * with this driver's callback, filtered to "BP5". The id is kept in the companion, so each new
 * instance takes over event delivery from the previous one.
 */
package com.brirotro.sdk.ihealth

import android.content.Context
import com.ellelor.communication.manager.iHealthDevicesManager
import com.dorsaza.app.digistatgateway.DigistatGatewayApp
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.device4.IHealthManager

/**
 * BP 5
 */
class Bp5Driver(ctx: Context, listener: IDeviceListener) :
    IHealthDriver(ctx, listener) {
    override var driverInfo: DriverInfo = DriverInfo.BP5

    override fun configure(info: DriverInfo) {
        driverInfo = info
    }

    init {
        IHealthManager.initialize(ctx.applicationContext as DigistatGatewayApp)
        // An id other than -1 belongs to an earlier instance. Exceptions from unregistering it are
        // swallowed so that a stale id cannot stop the new registration.
        if (registeredCallbackId != -1) {
            try {
                iHealthDevicesManager.getInstance()
                    .unRegisterClientCallback(registeredCallbackId)
            } catch (e: Exception) {
            }
        }
        registeredCallbackId = iHealthDevicesManager.getInstance()
            .registerClientCallback(callback)
        iHealthDevicesManager.getInstance().addCallbackFilterForDeviceType(registeredCallbackId,
            "BP5")
    }

    companion object {
        private var registeredCallbackId = -1
        val TAG: String = Bp5Driver::class.java.simpleName
    }
}
