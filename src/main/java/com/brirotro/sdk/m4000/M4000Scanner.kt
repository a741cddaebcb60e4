/*
 * Finds M4000 devices through the ConnectionManager2 singleton and reports them to the
 * DiscoveryListener. Starting a scan registers this object for connection callbacks, notifies the
 * listener and arms scanTimeout, which later stops the scan if it is still running. Each callback
 * wraps the BLE device in an M4000Device and checks the driver's devices by serial, so a known
 * device is not reported as new. A targeted scan first loads stored peripherals and reports the
 * first one instead of scanning.
 */
package com.brirotro.sdk.m4000

import android.content.Context
import com.dorsaza.app.digistatgateway.common.DelayedCall
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.ble2.BleDevice2
import com.brirotro.sdk.ble2.ConnectionManager2
import com.brirotro.sdk.ble2.ConnectionStateListener
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.scanner.Discovery
import com.brirotro.sdk.scanner.DiscoveryListener

class M4000Scanner(val context: Context, val discovery: DiscoveryListener) : Discovery(), ConnectionStateListener {

    companion object {
        private val TAG: String = M4000Scanner::class.java.simpleName
        internal val tag: String get() = TAG
    }

    /**
     * Armed by calling scanTimeout() after each scan start; the isScanning check leaves a scan
     * that has already stopped alone.
     */
    val scanTimeout = DelayedCall(getTimeout().toLong()) {
        if (this.isScanning()) {
            this.stop()
        }
    }

    override fun stop() {
        // The guard keeps onDiscoveryStop from firing when no scan is running.
        if (isScanning()) {
            ConnectionManager2.getInstance().stopScan()
            discovery.onDiscoveryStop(this)
        }
    }

    override fun getListener() = discovery

    override fun matchesTarget(target: String) : Boolean{
        return target == DriverInfo.M4000.target
    }

    override fun onConnected(device: BleDevice2) {
        device.setAutoConnect(false)
        Logs.debug(tag, "M4000Scanner.onPeripheralFound")
        driver?.let { driver ->
            val m4000Driver = driver as M4000Driver
            val m4000Device = M4000Device(device)
            // The serial decides whether the device is new; a new device gets the driver's info
            // before it is reported.
            if (!driver.containsDevice(m4000Device.serial)) {
                Logs.debug(tag, "M4000Scanner.onPeripheralFound:: found")
                m4000Device.info = driver.driverInfo
                discovery.onDeviceFound(driver, m4000Device)
            } else {
                m4000Driver.invokeOnFirst { _, device ->
                    discovery.onDeviceFound(driver, device)
                    Logs.debug(tag, "M4000Scanner.onPeripheralFound:: existing")
                }
            }
        }
    }

    override fun onDisconnected(device: BleDevice2) {
        Logs.debug(tag, "M4000Scanner.onPeripheralUpdate")
        // When the manager holds stored peripherals, the first one is wrapped instead of the
        // device from the callback.
        val m4000Device =  if (ConnectionManager2.getInstance().peripherals.isEmpty()) {
            Logs.debug(tag, "M4000Scanner.onPeripheralUpdate:: new")
            M4000Device(device)
        } else {
            Logs.debug(tag, "M4000Scanner.onPeripheralUpdate:: peripherals[0]")
            M4000Device(ConnectionManager2.getInstance().peripherals[0])
        }
        driver?.let { driver ->
            if (!driver.containsDevice(m4000Device.serial)) {
                Logs.debug(tag, "M4000Scanner.onPeripheralUpdate:: found")
                m4000Device.info = driver.driverInfo
                discovery.onDeviceFound(driver, m4000Device)
            } else {
                Logs.debug(tag, "M4000Scanner.onPeripheralUpdate:: existing")
            }
        }
    }

    override fun startScan(): Boolean {
        ConnectionManager2.getInstance().startScan(this)
        discovery.onDiscoveryStart(this)
        scanTimeout()
        return true
    }

    /**
     * Returns true only when a scan was started. If peripherals holds a stored entry, that entry
     * is reported at once and the method returns false, as it also does for a non-matching target.
     */
    fun startTargetedScan(target: String): Boolean {
        if (matchesTarget(target)) {
            ConnectionManager2.getInstance().loadPeripherals()
            if(ConnectionManager2.getInstance().peripherals.isEmpty()) {
                ConnectionManager2.getInstance().startScan(this)
                discovery.onDiscoveryStart(this)

                scanTimeout()
                return true
            } else {
                driver?.let { driver ->
                    val m4000Device =  M4000Device(ConnectionManager2.getInstance().peripherals[0])
                    m4000Device.info = driver.driverInfo
                    discovery.onDeviceFound(driver, m4000Device)
                }
                // Cleared even when driver is null, so the scanner is not left marked as scanning
                // on this path.
                this.setScanning(false)
            }
        }

        return false
    }
}
