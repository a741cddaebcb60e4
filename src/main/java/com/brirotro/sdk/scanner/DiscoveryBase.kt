package com.brirotro.sdk.scanner

import com.brirotro.sdk.core3.WeakObserverSet
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.discovery.IScanner
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.manager.WearableConfig

/**
 * The scan session that every scanner reports to: each scanner event is handed on to the
 * listeners added here.
 */
open class DiscoveryBase(val config: WearableConfig) : DiscoveryListener {

    private val scanListeners = WeakObserverSet<DiscoveryListener>()

    fun addListener(listener: DiscoveryListener) = scanListeners.addObserver(listener)

    fun removeListener(listener: DiscoveryListener) = scanListeners.removeObserver(listener)

    /** Called when the scanners are recovered; the session keeps no state of its own to clear. */
    open fun reset() {}

    override fun onDiscoveryStart(scanner: IScanner) = scanListeners.notifyObservers { it.onDiscoveryStart(scanner) }

    /** A scanner that reports its stop no longer counts as scanning. */
    override fun onDiscoveryStop(scanner: IScanner) {
        scanner.isScanning = false
        scanListeners.notifyObservers { it.onDiscoveryStop(scanner) }
    }

    /** A configured device that a scan reports is its driver's linked device again before the listeners hear of it. */
    override fun onDeviceFound(driver: Driver, device: Device) {
        if (config.isDeviceConfigured(device)) {
            device.linked = true
            driver.addDevice(device)
        }
        scanListeners.notifyObservers { it.onDeviceFound(driver, device) }
    }

    override fun onDiscoveryError(scanner: IScanner, errorCode: Int, message: String) =
        scanListeners.notifyObservers { it.onDiscoveryError(scanner, errorCode, message) }
}
