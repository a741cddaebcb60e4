/*
 * Runs a Bluetooth scan through the VitalClient singleton and reports results to the given
 * DiscoveryListener. A single listener object forwards start, stop and error events, and it sorts
 * each found device by name into a driver key. The volatile target string filters those keys.
 * scanFor and scanAll set it, and stop clears it. Matching devices become wrappers from
 * DeviceFactory. Those the driver already holds may be reconnected, and new ones are handed to the
 * discovery session.
 */
package com.brirotro.sdk.device10

import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.VitalClient
import com.brirotro.sdk.ble.BluetoothScanListener
import com.brirotro.sdk.common.ble.scan.ScanOptions
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.scanner.DiscoveryListener
import com.brirotro.sdk.scanner.DriverScanner

internal class DeviceScanner(private val discovery: DiscoveryListener) : DriverScanner() {

    companion object {

        private val TAG = DeviceScanner::class.java.simpleName

        internal fun getTag() : String
        {
            return TAG
        }

    }

    /**
     * Volatile so a target written by scanFor, stop or scanAll is seen when a scan callback
     * reads it.
     */
    @Volatile
    private var target = ""

    override fun getScanSession(): DiscoveryListener {
        return discovery
    }

    init {
        Logs.info(getTag(), "init Brirotro scanner")
    }

    /**
     * The same instance is passed to startScan and stopScan, so stop can detach it.
     */
    private val listener = object: BluetoothScanListener{

        override fun onError(errorCode: Int, message: String?) {
            getScanSession().onDiscoveryError(this@DeviceScanner, errorCode, message ?: "unknown discovery error")
        }

        override fun onStart() {
            getScanSession().onDiscoveryStart(this@DeviceScanner)
        }

        override fun onStop() {
            getScanSession().onDiscoveryStop(this@DeviceScanner)
        }

        override fun onDeviceFound(dev: com.brirotro.sdk.model.Device) {
            Logs.info(getTag(), "Brirotro device found: ${dev.name}")
            // Name checks run in order: "ECGRec-1" maps to the ECG key even if it also contains
            // "O2", and a name with neither gives an empty key.
            val driverKey = if (dev.name.contains("ECGRec")) {
                DriverInfo.BRIROTRO.target
            } else if (dev.name.contains("O2")) {
                DriverInfo.CHECKME_O2.target
            } else {
                ""
            }

            // An empty target accepts every key; otherwise only a key equal to the target passes.
            if (target.isEmpty() || target.length > 0 && target == driverKey) {
                val driver = drivers[driverKey]
                if (driver != null) {
                    val device = DeviceFactory.create(driverKey, dev)
                    device.info = driver.driverInfo

                    // For a serial the driver already holds, only a linked device in DISCONNECTED
                    // state is changed: it becomes FOUND and is connected. Any other known device
                    // is left alone.
                    if (driver.containsDevice(device.serial)) {
                        // device already registered, mark as found if necessary
                        driver.invokeIfPresent(device.serial) { _, d ->
                            if (d.linked && d.status == Device.Status.DISCONNECTED) {
                                // device is known to us -> mark as FOUND
                                d.status = Device.Status.FOUND

                                // Connect the newly found device
                                driver.connectDevice(d)
                            }
                        }
                    } else {
                        /* new device discovered:
                        this copies the driver info to the device instance */
                        device.info = driver.driverInfo
                        // New device found -> notify the discovery listener
                        getScanSession().onDeviceFound(driver, device)
                    }
                }
            }
        }
    }

    /**
     * Only records the filter for later callbacks; it starts no scan and always returns true.
     */
    override fun scanFor(target: String): Boolean
    {
        this.target = target
        return true
    }

    /**
     * True only for the ECG and Checkme O2 driver keys.
     */
    override fun isDeviceKnown(target: String) : Boolean
    {
        return ((target == DriverInfo.BRIROTRO.target) || (target == DriverInfo.CHECKME_O2.target))
    }

    /**
     * Clears the target filter, stops the scan and clears the scanning flag.
     */
    override fun stop() {
        target = ""
        val client = VitalClient.getInstance()
        client.stopScan(listener)
        setScanning(false)
    }

    /**
     * Clears the filter so both recognised device kinds pass, then starts a scan bounded by the
     * inherited timeout; returns true without checking the start.
     */
    override fun scanAll(): Boolean {
        target = ""
        val scanOptions = ScanOptions.Builder()
            .setTimeout(timeout.toLong())
            .build()
        val client = VitalClient.getInstance()
        client.startScan(scanOptions, listener)
        return true
    }

}
