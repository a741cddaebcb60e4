/*
 * Adapts a BLE VsmScanner to the app's Discovery contract. The constructor builds the scanner on
 * the system Bluetooth adapter and wires it to an internal callback object. startScan and stop
 * drive the scanner, and its callbacks are forwarded to the DiscoveryListener. Each found
 * descriptor becomes a Device through DeviceFactory: an unknown serial is reported as new, and a
 * known, disconnected one is marked FOUND and reconnected. Results are handled only while a driver
 * is set and the application context is still alive.
 */
package com.brirotro.sdk.quasanix

import android.bluetooth.BluetoothManager
import android.content.Context

import ch.sysatec.quasanix.vsm.ble.scanner.VsmDiscoveryListener
import ch.sysatec.quasanix.vsm.ble.scanner.VsmScanner
import ch.sysatec.quasanix.vsm.core.VsmDescriptor
import ch.sysatec.ble.lib.exceptions.BleScanException
import ch.sysatec.ble.lib.scanner.Scanner

import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.scanner.Discovery
import com.brirotro.sdk.scanner.DiscoveryListener

import java.lang.ref.WeakReference

class QuasanixDiscovery(context: Context, discovery: DiscoveryListener) : Discovery() {
    private val listener = discovery
    /**
     * The weak reference keeps scan callbacks from holding the context alive; once it is cleared,
     * found devices are ignored.
     */
    val contextRef = WeakReference(context.applicationContext)

    private val scannerListener: VsmDiscoveryListener = object : VsmDiscoveryListener {
        override fun onVsmDeviceFound(scanner: Scanner, descr: VsmDescriptor) {
            val ctx = contextRef.get()
            if (ctx != null) {
                // With a null driver, the descriptor is dropped and nothing is reported.
                driver?.let {
                    try {
                        val device = DeviceFactory.createDevice(ctx, descr)
                        if (!it.containsDevice(device.serial)) {
                            device.info = it.driverInfo
                            listener.onDeviceFound(it, device)
                        } else {
                            // For a known serial, the freshly built Device is discarded and the
                            // driver's existing instance is updated instead.
                            it.invokeIfPresent(device.serial) { _, dev ->
                                if (dev.status == Device.Status.DISCONNECTED) {
                                    dev.status = Device.Status.FOUND
                                    it.connectDevice(dev)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Errors from building the device or from driver calls are logged here and
                        // do not reach the scanner.
                        Logs.error(tag, e, "everion discovery error")
                    }
                }
            }
        }

        override fun onScanStopped(scanner: Scanner) {
            listener.onDiscoveryStop(this@QuasanixDiscovery)
        }

        override fun onScanError(scanner: Scanner, ex: BleScanException) {
            // A missing exception message becomes "unknown error", so the listener always gets a
            // non-null string.
            listener.onDiscoveryError(this@QuasanixDiscovery, ex.reason, ex.message?:"unknown error")
        }
    }

    var scanner : VsmScanner

    init {

        val mgr = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        scanner = VsmScanner(mgr.adapter, scannerListener)
        Logs.info(tag, "init quasanix scanner")
    }

    override fun stop() {
        try {
            if (scanner.isScanning)
                scanner.stopScanning()
        } catch (e: Exception) {
            Logs.warn(tag, e, "error stopping")
        }
    }

    override fun getListener(): DiscoveryListener = listener

    override fun matchesTarget(target: String): Boolean = target == "EVERION"

    override fun startScan(): Boolean {
        // Starting only when idle keeps onDiscoveryStart from firing twice; the method returns
        // true even when a scan is already running.
        if (!scanner.isScanning) {
            listener.onDiscoveryStart(this)
            scanner.startScanningFor(getTimeout())
        }
        return true
    }

    companion object {
        val tag: String = QuasanixDiscovery::class.java.simpleName
    }
}
