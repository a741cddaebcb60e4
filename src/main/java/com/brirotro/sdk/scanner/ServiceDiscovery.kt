/*
 * Runs a Bluetooth LE scan through the Nordic scanner compat library, filtered on one service
 * UUID, in low-latency mode with results delivered in one-second batches. Each result becomes a
 * Device through createDevice, and the registered driver decides what happens to it. An unknown
 * serial is reported to the listener as found. A known serial is asked to reconnect when it is not
 * connected. A DelayedTask built from getTimeout stops the scan once it expires.
 */
package com.brirotro.sdk.scanner

import android.os.ParcelUuid
import com.brirotro.sdk.core3.DelayedTask
import com.brirotro.sdk.log.Logs
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings
import java.util.UUID

/**
 * Scans for the devices of one model by the service they advertise, and hands each new one to the
 * model's driver (a known one is asked to connect again), for the timeout of the scanner.
 */
abstract class ServiceDiscovery(
    private val discovery: DiscoveryListener,
    private val info: DriverInfo,
    private val service: UUID
) : Discovery() {

    abstract fun createDevice(result: ScanResult): Device

    private val scanCallback = object : ScanCallback() {
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            // Batches that arrive after the scan has stopped are dropped. Each result in a batch
            // goes through the single-result path with callback type 0.
            if (isScanning()) results.forEach { onScanResult(0, it) }
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Until a driver is registered, every result is ignored.
            val drv = driver ?: return
            val device = createDevice(result)
            if (!drv.containsDevice(device.serial)) {
                // A new device is given the driver's info before the listener hears of it.
                device.info = drv.driverInfo
                getListener().onDeviceFound(drv, device)
            } else {
                // A device the driver already holds is not reported again. It is only reconnected
                // when it is not currently connected.
                drv.invokeIfPresent(device.serial) { _, known -> if (!known.isConnected()) known.connect() }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Logs.error(info.name, "onScanFailed: $errorCode")
            getListener().onDiscoveryError(this@ServiceDiscovery, errorCode, "")
        }
    }

    /**
     * getTimeout is read once, when the instance is constructed, so a later change to its value
     * does not affect this task.
     */
    private val stopTask = DelayedTask(getTimeout().toLong()) { if (isScanning()) stop() }

    override fun getListener(): DiscoveryListener = discovery

    override fun matchesTarget(target: String): Boolean = target == info.target

    override fun startScan(): Boolean {
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(service)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(1000).build()
        // Stopping on the same callback first means that calling startScan again restarts the scan
        // instead of layering a second scan on a running one.
        BluetoothLeScannerCompat.getScanner().stopScan(scanCallback)
        BluetoothLeScannerCompat.getScanner().startScan(listOf(filter), settings, scanCallback)
        getListener().onDiscoveryStart(this)
        // Any pending stop is cancelled before it is scheduled again, so the timeout counts from
        // the latest startScan.
        stopTask.cancel()
        stopTask()
        return true
    }

    override fun stop() {
        BluetoothLeScannerCompat.getScanner().stopScan(scanCallback)
        getListener().onDiscoveryStop(this)
    }
}
