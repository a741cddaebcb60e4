/*
 * Builds the BG5S driver the same way as the BG5 one: a prior callback id is unregistered,
 * ignoring errors, and a new callback is registered and filtered to BG5S devices.
 */
package com.brirotro.sdk.device5

import android.content.Context
import com.ellelor.communication.manager.iHealthDevicesManager
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo

/**
 * Driver for the iHealth BG5S blood glucose meter. It registers an iHealthDevicesManager
 * callback that is filtered to BG5S devices.
 */
class Bg5sDriver(ctx: Context, listener: IDeviceListener) : AbstractDeviceDriver(ctx, listener) {


    override var driverInfo: DriverInfo = DriverInfo.BG5S


    private val listener: IDeviceListener = listener

    init {
        if (callbackId != -1) {
            try {
                iHealthDevicesManager.getInstance().unRegisterClientCallback(callbackId)
            } catch (e: Exception) {
            }
        }
        callbackId = iHealthDevicesManager.getInstance().registerClientCallback(callback)
        // Adding the filter uses the id just returned, so it has to come after registration.
        iHealthDevicesManager.getInstance().addCallbackFilterForDeviceType(callbackId, "BG5S")
    }

    override fun configure(driverInfo: DriverInfo) {
        this.driverInfo = driverInfo
    }

    override val deviceListener: IDeviceListener
        get() = listener

    companion object {
        val TAG: String = Bg5sDriver::class.java.simpleName
        /**
         * This id lives in Bg5sDriver's own companion, separate from Bg5Driver's, so creating one
         * kind of driver never unregisters the other's callback.
         */
        var callbackId = -1
    }
}
