/*
 * Scans for Bluetooth LE devices whose advertised name starts with "cmed", ignoring case, and
 * reports them to the DiscoveryListener given to the constructor. startScan starts a scan that
 * delivers results in one-second batches, tells the listener that discovery has started, and arms
 * stopDelay to call stop after the timeout. In each batch, a device whose serial the driver does
 * not yet hold is reported as found, and a known device is reconnected if it is not connected.
 */
package com.brirotro.sdk.discovery

import android.content.Context
import com.brirotro.sdk.core3.DelayedTask
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import com.brirotro.sdk.health2.BluetoothMedDevice
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.scanner.Discovery
import com.brirotro.sdk.scanner.DiscoveryListener
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings

class CosinussDiscovery(val context: Context, private val discovery: DiscoveryListener) :
    Discovery() {

    companion object{
        @JvmStatic
        val TAG = CosinussDiscovery::class.java.simpleName
    }

    /**
     * startScan and stop must pass this same object, so that the scanner stops the scan it
     * started.
     */
    val scanCallback = object : ScanCallback(){

        // Only logs: because startScan sets a report delay, results arrive through
        // onBatchScanResults instead.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            Logs.debug(TAG, "Cosinuss: onScanResult:  $callbackType ${result.device.address}")
        }
        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            if (isScanning()) {
                results.forEach {
                    val deviceName = it.scanRecord?.deviceName
                    // The match is case-insensitive, so "CMED-1" passes and "xcmed" does not;
                    // results with no scan record name are skipped but still logged below.
                    if (deviceName != null && deviceName.startsWith("cmed", true)) {
                        BluetoothMedDevice(context, it).also { device ->
                            driver?.let { drv ->
                                when (!drv.containsDevice(device.serial)) {
                                    true -> {
                                        device.info = drv.driverInfo
                                        getListener().onDeviceFound(drv, device)
                                    }
                                    else -> {
                                        drv.invokeIfPresent(device.serial){ _, d ->
                                            if(!d.isConnected()){
                                                d.connect()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // debug log; the message is only built when the debug level is enabled
                    Logs.debug(TAG) { "Cosinuss: onBatchScanResults: " + it.device.address }
                }
            }
        }

        override fun onScanFailed(errorCode: Int) {
            Logs.error(TAG, "Cosinuss: onScanFailed: $errorCode")
            getListener().onDiscoveryError(this@CosinussDiscovery, errorCode, "")
        }
    }
    /**
     * The delay is read from getTimeout() once, when the object is built. The isScanning() check
     * keeps it from stopping a scan that has already ended.
     */
    val stopDelay = DelayedTask(getTimeout().toLong()){
        if(isScanning()){
            this@CosinussDiscovery.stop()
        }
    }
    /**
     * Pending batched results are handed to scanCallback before the scan stops, and
     * onDiscoveryStop is sent on every call.
     */
    override fun stop() {
        BluetoothLeScannerCompat.getScanner().apply {
            flushPendingScanResults(scanCallback)
            stopScan(scanCallback)
        }
        getListener().onDiscoveryStop(this@CosinussDiscovery)
    }

    override fun getListener() = discovery

    override fun matchesTarget(target: String): Boolean {
        return target == DriverInfo.CMED.target
    }

    override fun startScan(): Boolean {
        // Stopping first means a repeated call restarts the scan instead of registering
        // scanCallback a second time.
        BluetoothLeScannerCompat.getScanner().stopScan(scanCallback)
        // The empty filter list does no filtering in the scanner, because the name check is done
        // in onBatchScanResults. With hardware batching off, the library collects results into
        // 1000 ms batches.
        BluetoothLeScannerCompat.getScanner().startScan(
            mutableListOf(),
            ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(1000)
                .setUseHardwareBatchingIfSupported(false)
                .build(),
            scanCallback
        )
        getListener().onDiscoveryStart(this)
        stopDelay.cancel()
        stopDelay.invoke()
        return true
    }

}
