/*
 * Builds the BG5 driver so that only the newest driver's callback stays registered with
 * iHealthDevicesManager: the previous id is unregistered before a new one is taken.
 */
package com.brirotro.sdk.device5

import android.content.Context
import com.ellelor.communication.manager.iHealthDevicesManager
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo

/**
 * Driver for the iHealth BG5 blood glucose meter. It registers an iHealthDevicesManager
 * callback that is filtered to BG5 devices.
 */
class Bg5Driver(ctx: Context, listener: IDeviceListener) : AbstractDeviceDriver(ctx, listener) {


    override var driverInfo: DriverInfo = DriverInfo.BG5


    private val listener: IDeviceListener = listener

    init {
        // -1 means nothing has been registered yet; an exception from unregistering is swallowed,
        // so the new registration still goes ahead.
        if (callbackId != -1) {
            try {
                iHealthDevicesManager.getInstance().unRegisterClientCallback(callbackId)
            } catch (e: Exception) {
            }

        }
        callbackId = iHealthDevicesManager.getInstance().registerClientCallback(callback)
        // The filter uses the id returned just above, so it must follow registration.
        iHealthDevicesManager.getInstance().addCallbackFilterForDeviceType(callbackId, "BG5")
    }

    override fun configure(driverInfo: DriverInfo) {
        this.driverInfo = driverInfo
    }

    override val deviceListener: IDeviceListener
        get() = listener

    companion object {
        val TAG: String = Bg5Driver::class.java.simpleName
        /**
         * Held in the companion, so one id is shared by every Bg5Driver instance.
         */
        var callbackId = -1
    }
}
