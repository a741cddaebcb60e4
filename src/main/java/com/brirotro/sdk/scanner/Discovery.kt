package com.brirotro.sdk.scanner

import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver

/**
 * A scanner for one kind of device. The discovery service asks it whether it serves a driver's
 * target (isDeviceKnown), starts it for a target (scanFor) or for all (scanAll), and
 * registers the driver that the found devices are handed to (addDriver).
 */
abstract class Discovery : DriverScanner() {
    /** The driver registered for this scanner's target, or null before one is. */
    val driver: Driver?
        get() = drivers.values.firstOrNull()

    abstract fun getListener(): DiscoveryListener

    abstract fun matchesTarget(target: String): Boolean

    /** Starts a scan; true when it started. */
    abstract fun startScan(): Boolean

    override fun getScanSession(): DiscoveryListener = getListener()

    override fun isDeviceKnown(deviceId: String): Boolean = matchesTarget(deviceId)

    override fun scanFor(deviceId: String): Boolean = matchesTarget(deviceId) && startScan()

    override fun scanAll(): Boolean = startScan()
}
