/*
 * Scans for Bluetooth LE devices with the Nordic compat scanner, filtered to one service UUID,
 * with results batched every 1000 ms. Each batch keeps only results whose advertised name contains
 * both "Oxitone" and "1000M" and wraps each in a BrirotroDevice. A device the inherited driver
 * does not hold yet is reported to the listener; a known one is reconnected if it has dropped.
 * startScan restarts both the scan and the timeout task. stop flushes pending results, ends the
 * scan and notifies the listener. Both use the single scanCallback instance, so they act on the
 * same registration.
 */
package com.brirotro.sdk.discovery3

import android.content.Context
import android.os.ParcelUuid
import com.brirotro.sdk.core3.DelayedTask
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.device6.BrirotroDevice
import com.brirotro.sdk.log.Logs
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import com.brirotro.sdk.scanner.Discovery
import com.brirotro.sdk.scanner.DiscoveryListener
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings
import java.util.UUID

class OxitoneDiscovery(
    val appContext: Context,
    private val discoveryListener: DiscoveryListener
) : Discovery() {
    companion object {
        private val className = OxitoneDiscovery::class.java.simpleName
        fun getClassName(): String {
            return className
        }
    }

    override fun getListener(): DiscoveryListener {
        return discoveryListener
    }

    override fun matchesTarget(target: String): Boolean {
        return target == DriverInfo.OXITONE_1000M.target
    }

    val scanCallback = object : ScanCallback() {
        // The nonzero report delay set in startScan delivers results through onBatchScanResults,
        // so this handler only logs.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            Logs.debug(
                getClassName(),
                "Oxitone: onScanResult:  $callbackType ${result.device.address}"
            )
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            if (isScanning()) {
                for (result in results) {
                    // A missing scan record or device name yields false. For example, "Oxitone
                    // 1000M" passes, but a name of just "Oxitone" fails.
                    val deviceNameValid = result.scanRecord?.let { scanRecord ->
                        val deviceName = scanRecord.deviceName
                        deviceName != null && deviceName.contains("Oxitone") &&
                                deviceName.contains("1000M")
                    } ?: false
                    if (deviceNameValid) {
                        // A device object is built for every matching result, even one whose
                        // serial is already known; then it only serves as the lookup key. If
                        // driver is null, the result is dropped.
                        BrirotroDevice(appContext, result).also { device ->
                            driver?.let { driver ->
                                if (!driver.containsDevice(device.serial)) {
                                    device.info = driver.driverInfo
                                    getListener().onDeviceFound(driver, device)
                                } else {
                                    driver.invokeIfPresent(device.serial) { _, dev ->
                                        if (!dev.isConnected()) {
                                            dev.connect()
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // debug output, built only when a logger accepts the debug level
                    Logs.debug(getClassName()) { "Oxitone: onBatchScanResults: ${result.device.address}" }
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Logs.error(getClassName(), "Oxitone: onScanFailed: $errorCode")

            // The error code is forwarded with an empty message.
            getListener().onDiscoveryError(this@OxitoneDiscovery, errorCode, "")
        }
    }

    // The Timer Task to stop the scan:
    val stopTask = DelayedTask(getTimeout().toLong()) {
        // The delay comes from getTimeout() once, when the object is built. The isScanning check
        // keeps a timer that fires after a manual stop from calling stop a second time.
        if (isScanning()) {
            stop()
        }
    }

    override fun startScan(): Boolean {
        val nordicScanner = BluetoothLeScannerCompat.getScanner()
        // Low latency mode with a 1000 ms report delay groups results into batches. Hardware
        // batching is off, and non-legacy mode also accepts extended advertisements.
        val nordicScanSettings = ScanSettings.Builder()
            .setLegacy(false)
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(1000)
            .setUseHardwareBatchingIfSupported(false)
            .build()
        // scan this service uuid only:
        val nordicScanFilters = ArrayList<ScanFilter>()
        val scanFilter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E")))
            .build()
        nordicScanFilters.add(scanFilter)
        // Stopping this callback first makes a repeated startScan restart the scan rather than
        // register the same callback twice.
        nordicScanner.stopScan(scanCallback)
        nordicScanner.startScan(
            nordicScanFilters,
            nordicScanSettings,
            scanCallback
        )
        getListener().onDiscoveryStart(this)
        // Cancelling and then invoking restarts the timeout from now, so each start gets a full
        // timeout period.
        stopTask.cancel()
        stopTask()
        // The result is always true; start failures surface only through onScanFailed.
        return true
    }

    override fun stop() {
        val nordicScanner = BluetoothLeScannerCompat.getScanner()
        // Flushing before stopping hands results still held by the report delay to
        // onBatchScanResults before the scan ends.
        nordicScanner.flushPendingScanResults(scanCallback)
        nordicScanner.stopScan(scanCallback)
        getListener().onDiscoveryStop(this)
    }
}
