/*
 * Serves R813 devices, starting with DriverInfo.R813 as its info and sending device events to the
 * listener given at construction. configure replaces that info. When a device disconnects, the
 * base class handles the event first and then every device the driver holds is cleared.
 */
package com.brirotro.sdk.device9

import android.content.Context
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo

internal class R813Driver(ctx: Context, listener: IDeviceListener) :
    Driver(ctx)
{
    companion object
    {
        val tag = R813Driver::class.java.simpleName
    }

    override val deviceListener = listener

    override var driverInfo = DriverInfo.R813

    /**
     * Replaces the R813 default that driverInfo holds.
     */
    override fun configure(driverInfo: DriverInfo)
    {
        this.driverInfo = driverInfo
    }

    override fun onDeviceDisconnected(device: Device)
    {
        super.onDeviceDisconnected(device)

        clearDevices()
    }
}
