/*
 * Coordinates a set of IScanner instances added through addScanner, routing each target string to
 * a scanner that reports it as known, and starting, stopping or checking scans on it. Start and
 * stop callbacks from the individual scanners are merged into one discovery session for the weakly
 * held listeners. The first start arms a timeout, and the session ends when no scanner is still
 * scanning or when the timeout fires. A fixed-rate timer can also rescan while any online device
 * in the registry is disconnected.
 */
package com.dorsaza.app.digistatgateway.wearable.core.discovery

import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.dorsaza.app.digistatgateway.wearable.manager.WearableConfig
import com.brirotro.sdk.core3.DelayedTask
import com.brirotro.sdk.core3.WeakObserverSet
import com.brirotro.sdk.dataset.DeviceRegistry
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.scanner.Discovery
import com.brirotro.sdk.scanner.DiscoveryBase
import com.brirotro.sdk.scanner.DiscoveryListener
import com.brirotro.sdk.timer.TimerFactory
import com.brirotro.sdk.util5.EqualityWeakReference
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap

class DiscoveryService(val deviceRegistry: DeviceRegistry, config: WearableConfig) : DiscoveryBase(config) {

    /**
     * A concurrent key set lets the timer thread and the scanner callbacks iterate while scanners
     * are being added or removed, without a ConcurrentModificationException.
     */
    private val scanners = ConcurrentHashMap.newKeySet<IScanner>()
    var timer: Timer? = null
    var running = false
    var discoveryStarted = false
    var scanAll = false
    val listeners = WeakObserverSet<DiscoveryListener>()
    /**
     * Fires 60 000 ms after a session starts unless cancelled first. It stops every scanner still
     * flagged as scanning, clears the session flags and tells listeners that discovery stopped.
     */
    var timeoutCall = DelayedTask(60 * 1000L) {
        scanners.forEach {
            if (it.isScanning()) {
                it.stop()
                it.isScanning = false
            }
        }
        discoveryStarted = false
        scanAll = false
        Logs.info(TAG, "bluetooth scan timeout")
        notifyListeners { onDiscoveryStop(this@DiscoveryService) }
    }

    /** Sets how long a discovery may run before it is stopped, 60 s by default. */
    fun setDuration(seconds: Int) {
        // The pending task is cancelled so that a timeout armed with the old duration cannot still
        // fire. The new task reuses the same callback and only starts running at the next session
        // start; for example, setDuration(30) gives 30 000 ms.
        timeoutCall.cancel()
        timeoutCall = DelayedTask(seconds * 1000L, timeoutCall.callback)
    }

    override fun onDiscoveryStart(scanner: IScanner) {
        // Only the first scanner start in a session arms the timeout and reports onDiscoveryStart.
        // Starts from further scanners in the same session reach listeners as status updates.
        if (!discoveryStarted) {
            Logs.debug(TAG, "start bluetooth scan")
            discoveryStarted = true
            timeoutCall.invoke()
            notifyListeners { onDiscoveryStart(this@DiscoveryService) }
        } else {
            notifyListeners { onDiscoveryStatusUpdate(this@DiscoveryService) }
        }
        super.onDiscoveryStart(scanner)
    }

    override fun onDiscoveryStop(scanner: IScanner) {
        super.onDiscoveryStop(scanner)
        // While another scanner is still scanning the session continues. Otherwise the session
        // ends, and the timeout is cancelled so it cannot report a second stop.
        if (scanners.isNotEmpty() && scanners.any { it.isScanning() }) {
            notifyListeners {
                onDiscoveryStatusUpdate(this@DiscoveryService)
            }
        } else {
            discoveryStarted = false
            scanAll = false
            timeoutCall.cancel()
            Logs.debug(TAG, "stop bluetooth scan")
            notifyListeners { onDiscoveryStop(this@DiscoveryService) }
        }
    }

    // Calls the event on every live listener and drops the references whose listener is gone
    private inline fun notifyListeners(event: DiscoveryListener.() -> Unit) {
        // Dead references are collected and removed after the loop rather than during iteration.
        // An exception thrown by one listener is logged and does not keep the remaining listeners
        // from being called.
        val released = ArrayList<EqualityWeakReference<DiscoveryListener>>()
        for (reference in listeners.observers) {
            try {
                val listener = reference.get()
                if (listener != null) {
                    listener.event()
                } else {
                    released.add(reference)
                }
            } catch (e: Exception) {
                Logs.warn(WeakObserverSet.TAG, e, "error while dispatching event")
            }
        }
        listeners.observers.removeAll(released)
    }

    fun stopScan(target: String, onlyDiscovery: Boolean = true) {
        try {
            val scanner = findScanner(target)
            // With onlyDiscovery set, only a scanner that is also a Discovery is stopped. An
            // unknown target makes findScanner throw, which is then logged.
            if (onlyDiscovery && scanner is Discovery) {
                scanner.stop()
            } else if (!onlyDiscovery) {
                scanner.stop()
            }
        } catch (e: Exception) {
            Logs.warn(TAG, e, "cannot scan for $target")
        }
    }

    fun stopScans(targets: Array<String>, onlyDiscovery: Boolean = true) {
        targets.forEach { target -> stopScan(target, onlyDiscovery) }
    }

    /**
     * Set iteration order decides which scanner is returned when several know the target. Callers
     * rely on the IllegalArgumentException to detect an unsupported target.
     */
    fun findScanner(target: String): IScanner {
        for (scanner in scanners) {
            if (scanner.isDeviceKnown(target)) return scanner
        }
        throw IllegalArgumentException("$target not supported")
    }

    fun recoverScanners() {
        // The state inherited from DiscoveryBase is reset first, then the timer is cancelled and
        // every scanner is stopped.
        reset()
        stopScanners()
    }

    fun addScanner(scanner: IScanner) {
        scanners.add(scanner)
    }

    fun removeScanner(scanner: IScanner) {
        scanners.remove(scanner)
    }

    fun supportsTarget(target: String): Boolean {
        if (scanners.isEmpty()) return false
        for (scanner in scanners) {
            if (scanner.isDeviceKnown(target)) return true
        }
        return false
    }

    /**
     * Unlike stopScanners, this only clears the flags and never calls stop on a scanner.
     */
    fun disableScanners() {
        running = false
        timer?.cancel()

        scanners.forEach { scanner ->
            scanner.isScanning = false
        }
    }

    private fun stopScanners() {
        running = false
        timer?.cancel()

        scanners.forEach { scanner ->
            try {
                // Each scanner gets its own try, so one failing stop does not leave the later
                // scanners flagged as scanning.
                if (scanner.isScanning()) {
                    scanner.stop()
                }
                scanner.isScanning = false
            } catch (e: Exception) {
                Logs.error(TAG, e, "stopping error")
            }
        }
    }

    fun startPeriodicScan(seconds: Int) {
        // Any earlier timer and scan are stopped first, so two timers never run side by side. The
        // first tick runs at once, then every seconds * 1000 ms; for example, 30 gives 30 000 ms.
        stopScanners()
        running = true
        val timer = TimerFactory.createTimer("DiscoveryService", true)
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // A tick that is already queued when stopScanners clears running then does
                // nothing.
                if (running) {
                    scanForMissingDevices()
                }
            }
        }, 0, seconds * 1000L)
        this.timer = timer
    }

    fun startScans(vararg targets: String) {
        for (target in targets) {
            startScan(target)
        }
    }

    fun startScan(target: String) {
        try {
            val scanner = findScanner(target)
            if (!scanner.isScanning()) {
                // The result of scanFor becomes the flag, so a scanner that failed to start stays
                // eligible for a later retry.
                scanner.isScanning = scanner.scanFor(target)
            }
        } catch (e: Exception) {
            Logs.warn(TAG, e, "cannot scan for $target")
        }
    }

    fun startScanAll() {
        // The flag is cleared again when the session ends through a stop or the timeout.
        scanAll = true
        scanners.forEach { scanner ->
            if (!scanner.isScanning()) {
                scanner.isScanning = scanner.scanAll()
            }
        }
    }

    fun scanForMissingDevices() {
        val devices = this.deviceRegistry.devices
        if (devices.isNotEmpty()) {
            // any stops at the first online, disconnected device. The inner pass then handles
            // every such device at once.
            devices.any {
                if (it.info.mode == DriverInfo.Mode.ONLINE && it.status == Device.Status.DISCONNECTED) {
                    Logs.debug(TAG, "missing linked devices: scanning..")
                    devices.forEach {
                        if (it.info.mode == DriverInfo.Mode.ONLINE && it.status == Device.Status.DISCONNECTED) {
                            // return@forEach skips a device whose target no scanner knows and
                            // moves on to the next device.
                            val scanner = try { findScanner(it.info.target) } catch (e: Exception) { Logs.warn(TAG, e, "cannot scan for ${it.info.target}"); return@forEach }
                            if (!scanner.isScanning()) {
                                // The flag is set before scanAll runs, so several missing devices
                                // served by one scanner trigger only one scanAll.
                                scanner.isScanning = true
                                if (!scanner.scanAll()) {
                                }
                            }
                        }
                    }
                    true
                } else {
                    false
                }
            }
        }
    }

    fun isTargetScanning(target: String): Boolean {
        return try {
            // Returns false both for an idle scanner and for a target that no scanner supports.
            val scanner = findScanner(target)
            scanner.isScanning()
        } catch (e: Exception) {
            Logs.warn(TAG, e, "cannot check scan $target")
            false
        }
    }

    fun dispatchDriver(driver: Driver) {
        // Unlike findScanner, this hands the driver to every scanner that knows its target, not
        // only the first one.
        scanners.forEach { scanner ->
            if (scanner.isDeviceKnown(driver.driverInfo.target)) {
                scanner.addDriver(driver)
            }
        }
    }

    companion object {
        internal val TAG = DiscoveryService::class.java.simpleName
    }
}
