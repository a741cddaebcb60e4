package com.brirotro.sdk.ka

import android.content.Context
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.scanner.DiscoveryListener
import com.brirotro.sdk.scanner.DriverScanner

/**
 * The driver of the KA model. There is no KA device or scanner code, so no scanner finds one;
 * devices handed to it (addDevice) are run like every ONLINE device.
 */
class KaDriver(ctx: Context, override val deviceListener: IDeviceListener) : Driver(ctx) {
    override var driverInfo: DriverInfo = DriverInfo.KA

    override fun configure(info: DriverInfo) {
        driverInfo = info
    }
}

/**
 * Stand-in for the KA scanner: the KA's radio protocol is not known here, so a scan of this
 * scanner reports its start and end and finds no device.
 */
class KaScanner(private val discovery: DiscoveryListener) : DriverScanner() {
    override fun getScanSession(): DiscoveryListener = discovery

    override fun isDeviceKnown(deviceId: String): Boolean = deviceId == DriverInfo.KA.target

    override fun scanFor(deviceId: String): Boolean = isDeviceKnown(deviceId) && scanAll()

    override fun scanAll(): Boolean {
        discovery.onDiscoveryStart(this)
        stop()
        return true
    }

    override fun stop() {
        discovery.onDiscoveryStop(this)
    }
}
