/*
 * Runs a timed BLE discovery through the driver's reader. startScan checks BLE, announces the
 * start, begins reader discovery and arms the timeout task. stop cancels that task, halts reader
 * discovery and announces the stop.
 */
package com.brirotro.sdk.driver

import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.core3.DelayedTask
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.scanner.Discovery
import com.brirotro.sdk.scanner.DiscoveryListener
import com.brirotro.vdireader.VDIType

class ThermometerScanner(private val discovery: DiscoveryListener) : Discovery() {

    // stops a running scan once the scan duration has elapsed
    val scanTimeout = DelayedTask(getTimeout().toLong()) {
        if (isScanning()) stop()
    }

    init {
        Logs.info(tag, "init brirotro vv200 scanner")
    }

    override fun getListener() = discovery
    /**
     * Only the thermometer driver's target is matched.
     */
    override fun matchesTarget(target: String) = target == DriverInfo.THERMOMETER.target

    override fun startScan(): Boolean {
        // With no driver, a null reader, or a BLE check other than RESULT_OK, no scan starts and
        // false is returned.
        val thermometerDriver = driver as ThermometerDriver? ?: return false
        val reader = thermometerDriver.reader
        if (reader != null && reader.checkBle() == VDIType.CHECKBLE_STATUS_TYPE.RESULT_OK) {
            thermometerDriver.discovery.onDiscoveryStart(this)
            reader.startDeviceDiscovery()
            scanTimeout.invoke()
            return true
        }
        return false
    }

    override fun stop() {
        scanTimeout.cancel()
        (driver as ThermometerDriver?)?.let {
            it.reader?.stopDeviceDiscovery()
            it.discovery.onDiscoveryStop(this)
        }
    }

    companion object {
        val tag: String = ThermometerScanner::class.java.simpleName
    }
}
