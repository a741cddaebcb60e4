/*
 * Scans for glucose meters over Bluetooth LE and reports new ones to a DiscoveryListener.
 * startScan() starts a batched low-latency scan filtered by service UUID, tells the listener the
 * scan has started and re-arms scanTimeout. The scan keeps running until stop() is called or
 * scanTimeout fires. Batches go to scanCallback, which matches advertised names, wraps each match
 * in a SureSyncDevice and reports it only if the current driver does not hold that serial yet.
 * stop() flushes and stops the scanner and then notifies the listener.
 */
package com.brirotro.sdk.suresync

import android.content.Context
import android.os.ParcelUuid
import com.dorsaza.app.digistatgateway.common.DelayedCall
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.log.Logs
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import com.brirotro.sdk.scanner.Discovery
import com.brirotro.sdk.scanner.DiscoveryListener
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanFilter
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings
import java.util.UUID

class SureSyncDiscovery(context: Context, discovery: DiscoveryListener) : Discovery() {
  companion object {
    val tag: String get() = TAG
    private val TAG = SureSyncDiscovery::class.java.simpleName
  }

  private val discovery = discovery
  val context = context

  override fun stop() {
    BluetoothLeScannerCompat.getScanner().apply {
      // Flushing before stopScan hands results still buffered by the batch delay to
      // onBatchScanResults.
      flushPendingScanResults(scanCallback)
      stopScan(scanCallback)
    }
    discovery.onDiscoveryStop(this)
  }

  override fun getListener(): DiscoveryListener = discovery

  override fun matchesTarget(target: String): Boolean {
    return (target == DriverInfo.SURESYNC.target)
  }

  override fun startScan(): Boolean {
    val settings = ScanSettings.Builder()
        .setLegacy(false)
        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        .setReportDelay(1000)
        .setUseHardwareBatchingIfSupported(false)
        .build()

    val filters: MutableList<ScanFilter> = ArrayList()
    // glucose service
    val glucoseFilter = ScanFilter.Builder()
        .setServiceUuid(ParcelUuid(UUID.fromString("00001808-0000-1000-8000-00805f9b34fb"))).build()
    filters.add(glucoseFilter)

    // Stopping first means repeated startScan() calls do not leave the same callback registered
    // twice.
    BluetoothLeScannerCompat.getScanner().stopScan(scanCallback)
    BluetoothLeScannerCompat.getScanner().startScan(filters, settings, scanCallback)
    discovery.onDiscoveryStart(this)
    // Re-arms scanTimeout for the new scan; when it fires, it calls stop() only if the scan is
    // still running.
    scanTimeout.cancel()
    scanTimeout.invoke()
    return true
  }

  val scanCallback: ScanCallback = object : ScanCallback() {
    override fun onBatchScanResults(results: MutableList<ScanResult>) {
      // Batches that arrive after scanning has ended are ignored.
      if (isScanning()) {
        for (r in results) {
          r.scanRecord?.run {
            deviceName?.also {
              // Matching ignores case and needs both words anywhere in the name, so "SURE-SYNC 01"
              // matches; results without a scan record or name are skipped.
              val checkName = it.contains("Sure", true) && it.contains(
                  "Sync", true)
              val checkName2 = it.contains("Gima", true) && it.contains(
                  "Meter430", true)
              if (checkName || checkName2) {
                val device = SureSyncDevice(context, r)

                // With no driver set, matches are not reported; known serials are skipped so
                // repeated batches don't report the same meter twice.
                driver?.also { driver ->
                  if (!driver.containsDevice(device.serial)) {
                    device.info = driver.driverInfo
                    discovery.onDeviceFound(driver, device)
                  }
                }
              }
            }
          }

          // Logs every result, matched or not.
          Logs.debug(SureSyncDiscovery.tag) { "SureSync: onBatchScanResults: " + r.device.address }
        }
      }
    }

    override fun onScanResult(callbackType: Int, result: ScanResult) {
      Logs.debug(SureSyncDiscovery.tag,
          "SureSync: onScanResult:  " + callbackType + " " + result.device.address)
    }

    override fun onScanFailed(errorCode: Int) {
      Logs.error(SureSyncDiscovery.tag, "SureSync: onScanFailed: $errorCode")
      discovery.onDiscoveryError(this@SureSyncDiscovery, errorCode, "")
    }
  }

  val scanTimeout = DelayedCall(getTimeout().toLong()) {
    if (isScanning()) {
      stop()
    }
  }

}
