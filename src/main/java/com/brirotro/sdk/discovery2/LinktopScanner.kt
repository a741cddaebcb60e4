/*
 * Runs a Bluetooth LE scan through the Nordic scanner compat library and turns advertisements
 * whose name starts with HC02 into Hc03Device objects for the listener. startScan begins an
 * unfiltered low-latency scan, tells the listener, and restarts stopDelay, which calls stop once
 * the timeout passes if a scan is still running. Results arrive in one-second batches at the
 * callback, which drops them when isScanning is false and skips devices the current driver already
 * holds. stop flushes buffered results before stopping and then notifies the listener.
 */
package com.brirotro.sdk.discovery2

import android.content.Context
import com.brirotro.sdk.core3.DelayedTask
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import com.brirotro.sdk.linktop.Hc03Device
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.scanner.Discovery
import com.brirotro.sdk.scanner.DiscoveryListener
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings

class LinktopScanner(
        val context: Context,
        val discovery: DiscoveryListener
) : Discovery() {

    override fun getListener() = discovery

    override fun stop() {
        BluetoothLeScannerCompat.getScanner().apply {
            // Flushing first hands results still held back by the report delay to the callback
            // before the scan ends.
            flushPendingScanResults(scanCallback)
            stopScan(scanCallback)
        }

        discovery.onDiscoveryStop(this)
    }

    override fun matchesTarget(target: String): Boolean {
        return target == DriverInfo.LINKTOP.target
    }

    override fun startScan(): Boolean {
        BluetoothLeScannerCompat.getScanner().apply {
            // The filter list stays empty, so every advertisement is reported and name matching
            // happens in the callback.
            val filters = ArrayList<ScanFilter>()
            val scanSettings = ScanSettings.Builder()
                    .setLegacy(false)
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setReportDelay(1000)
                    .setUseHardwareBatchingIfSupported(false)
                    .build()

            startScan(filters, scanSettings, scanCallback)

            discovery.onDiscoveryStart(this@LinktopScanner)

            // Any pending stop is cancelled before a new one is scheduled for this scan.
            stopDelay.cancel()
            stopDelay.invoke()

            return true
        }
    }

    /**
     * getTimeout is read once, when the scanner is constructed. The isScanning check skips the
     * stop if the scan has already ended.
     */
    val stopDelay = DelayedTask(getTimeout().toLong()) {
        if (isScanning()) {
            stop()
        }
    }

    val scanCallback = object : ScanCallback() {

        override fun onBatchScanResults(results: List<ScanResult>) {
            if (isScanning()) {
                for (result in results) {
                    val scanRecord = result.scanRecord
                    if (scanRecord != null) {
                        // The prefix match is case-sensitive because ignoreCase is false.
                        if (scanRecord.deviceName?.startsWith("HC02", false) == true) {
                            val device = Hc03Device(context, result)
                            // The local copy lets the null check and the uses below work on one
                            // driver value.
                            val driver = driver

                            // Devices whose serial the driver already contains are not reported
                            // again.
                            if (driver != null && !driver.containsDevice(device.serial)) {
                                device.info = driver.driverInfo
                                discovery.onDeviceFound(driver, device)
                            }
                        }
                    }

                    Logs.debug(TAG) { "Linktop: onBatchScanResults: " + result.device.address }
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Logs.error(TAG, "Linktop: onScanFailed: " + errorCode)
            // The message text is left empty, so only the code identifies the failure.
            discovery.onDiscoveryError(this@LinktopScanner, errorCode, "")
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // With a report delay set, results come through the batch callback, and this path only
            // logs.
            Logs.debug(TAG, "Linktop: onScanResult:  $callbackType ${result.device.address}")
        }
    }

    companion object {
        private val TAG = LinktopScanner::class.java.simpleName
    }
}
