/*
 * On every construction, this driver replaces the manager's callback registration with this
 * instance's callback and filters it to the "KN-550BT" device type. The registration id lives in
 * the companion and is shared by all instances, so the most recently built driver is the one left
 * registered.
 */
package com.brirotro.sdk.ihealth

import android.content.Context
import com.ellelor.communication.manager.iHealthDevicesManager
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo

/**
 * BP 550BT
 */
class Bp550BtDriver(ctx: Context, listener: IDeviceListener) :
    IHealthDriver(ctx, listener) {
    override var driverInfo: DriverInfo = DriverInfo.BP550BT

    override fun configure(info: DriverInfo) {
        driverInfo = info
    }

    init {
        // A value of -1 means nothing is registered yet. Any earlier id is unregistered first, and
        // failures are ignored so that registering again still runs.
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
            "KN-550BT")
    }

    companion object {
        private var registeredCallbackId = -1
        val TAG: String = Bp550BtDriver::class.java.simpleName
    }

}
