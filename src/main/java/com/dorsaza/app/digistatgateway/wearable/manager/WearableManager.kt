package com.dorsaza.app.digistatgateway.wearable.manager

import android.content.Context
import com.dorsaza.app.digistatgateway.communication.model.WaveformsStatus_RQ
import com.dorsaza.app.digistatgateway.communication.model.WearableMessage
import com.dorsaza.app.digistatgateway.preference.PreferenceStore
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.discovery.DiscoveryService
import com.dorsaza.app.digistatgateway.wearable.core.discovery.IScanner
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.dorsaza.app.digistatgateway.wearable.core.parameter.Parameter
import com.dorsaza.app.digistatgateway.wearable.core.parameter.ParamsConfiguration
import com.brirotro.sdk.dataset.c
import com.brirotro.sdk.dataset.vvj
import com.brirotro.sdk.dataset.vvk
import com.brirotro.sdk.messages.vvg
import com.brirotro.sdk.messages.vvh
import com.brirotro.sdk.messages.vvi
import com.brirotro.sdk.demo.d
import com.brirotro.sdk.demo.h
import com.brirotro.sdk.demo.l
import com.brirotro.sdk.demo.o
import com.brirotro.sdk.demo.vvz
import com.brirotro.sdk.device2.vvs
import com.brirotro.sdk.ihealth.vve
import com.brirotro.sdk.util5.vvq
import com.brirotro.sdk.core3.vvl
import com.brirotro.sdk.core3.vvo
import com.brirotro.sdk.core3.vvp
import com.brirotro.sdk.schedule.vvd
import com.brirotro.sdk.schedule.vvf
import com.brirotro.sdk.scanner.vvc
import com.brirotro.sdk.device10.vvb
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Owns the drivers and discovery, and forwards every device event to global listeners and to
 * listeners keyed by device serial.
 */
class WearableManager(ctx: Context) : com.brirotro.sdk.i8.vva, com.brirotro.sdk.p8.vva, vvc, vvd, vvk {

    val config: WearableConfig = WearableConfig(ctx)
    val preferences = PreferenceStore(ctx)
    val paramsConfiguration = ParamsConfiguration()

    /**
     * Held weakly. vvf and enableDemoMode return early once the reference has been cleared.
     */
    private val contextRef = WeakReference(ctx.applicationContext)

    /**
     * Keyed by driverInfo.target, so there is at most one driver per target. As a
     * ConcurrentHashMap, it can be iterated while entries are added or removed without a
     * ConcurrentModificationException.
     */
    val drivers = ConcurrentHashMap<String, Driver>()

    private val deviceListeners = vvp<IDeviceListener>()
    private val serialListeners = vvo<IDeviceListener>()

    var deviceManager = vvj(config, drivers)
    var sdk = c(ctx, deviceManager)

    /**
     * sdk is added to config's listeners before this manager.
     */
    init {
        config.addListener(sdk)
        config.addListener(this)
    }

    /**
     * Declared after the init block, so discovery is still null while init runs; property
     * initializers and init blocks execute in textual order, which means init must not touch
     * discovery.
     */
    val discovery = DiscoveryService(deviceManager, config)

    /**
     * Each event reaches the global listeners first, then listeners for the device's serial, then
     * "*" listeners.
     */
    private val deviceListener = object : IDeviceListener {

        override fun onDeviceConnecting(dev: Device) {
            notifyListeners {
                onDeviceConnecting(dev)
            }
            notifySerialListeners(dev.serial) {
                onDeviceConnecting(dev)
            }

            // A connecting device starts a scan for its own target, but only when discovery
            // supports that target.
            if (discovery.supportsTarget(dev.info.target)) {
                discovery.startScan(dev.info.target)
            }
        }

        override fun onDeviceConnected(dev: Device) {
            notifyListeners {
                onDeviceConnected(dev)
            }
            notifySerialListeners(dev.serial) {
                onDeviceConnected(dev)
            }
        }

        override fun onDeviceConnectionError(dev: Device, errCode: Int, errText: String) {
            notifyListeners {
                onDeviceConnectionError(dev, errCode, errText)
            }
            notifySerialListeners(dev.serial) {
                onDeviceConnectionError(dev, errCode, errText)
            }

            fun restartDiscovery(manager: WearableManager) {
                manager.discovery.scanForMissingDevices()
            }

            // The rescan for missing devices is handed to vvl.vva.vva together with 5000L instead
            // of running inline.
            vvl.vva.vva(5000L) {
                restartDiscovery(this@WearableManager)
            }
        }

        override fun onDeviceDisconnected(dev: Device) {
            notifyListeners {
                onDeviceDisconnected(dev)
            }
            notifySerialListeners(dev.serial) {
                onDeviceDisconnected(dev)
            }

            // The configured-device record is updated only after all listeners have seen the
            // disconnect.
            config.updateConfiguredDevice(dev)
        }

        override fun onDeviceMeasureStarted(dev: Device) {
            notifyListeners {
                onDeviceMeasureStarted(dev)
            }
            notifySerialListeners(dev.serial) {
                onDeviceMeasureStarted(dev)
            }
        }

        override fun onDeviceMeasureStopped(dev: Device) {
            notifyListeners {
                onDeviceMeasureStopped(dev)
            }
            notifySerialListeners(dev.serial) {
                onDeviceMeasureStopped(dev)
            }
        }

        override fun onDeviceOfflineDataReceived(dev: Device, offlineData: MutableCollection<out Parameter>) {
            notifyListeners {
                onDeviceOfflineDataReceived(dev, offlineData)
            }
            notifySerialListeners(dev.serial) {
                onDeviceOfflineDataReceived(dev, offlineData)
            }
        }

        override fun onDeviceMeasure(dev: Device) {
            notifyListeners {
                onDeviceMeasure(dev)
            }
            notifySerialListeners(dev.serial) {
                onDeviceMeasure(dev)
            }
        }

        override fun onDevicePairingStatus(dev: Device) {
            notifyListeners {
                onDevicePairingStatus(dev)
            }
            notifySerialListeners(dev.serial) {
                onDevicePairingStatus(dev)
            }
        }

        override fun onDeviceMeasureError(dev: Device, errCode: Int, errText: String) {
            notifyListeners {
                onDeviceMeasureError(dev, errCode, errText)
            }
            notifySerialListeners(dev.serial) {
                onDeviceMeasureError(dev, errCode, errText)
            }
        }

        override fun onDeviceStatusUpdate(dev: Device) {
            notifyListeners {
                onDeviceStatusUpdate(dev)
            }
            notifySerialListeners(dev.serial) {
                onDeviceStatusUpdate(dev)
            }
        }
    }

    // Dispatches an event to all global listeners, dropping references whose listener was collected
    private fun notifyListeners(event: IDeviceListener.() -> Unit) {
        val stale = ArrayList<vvq<IDeviceListener>>()
        for (reference in deviceListeners.vvm()) {
            try {
                val listener = reference.get()
                if (listener != null) {
                    listener.event()
                    continue
                }
                stale.add(reference)
            } catch (e: Exception) {
                // A listener that throws is logged and kept. Only references whose listener was
                // cleared are removed.
                Logs.error(vvp.vvb_4.vva(), e, "error while dispatching event")
            }
        }
        deviceListeners.vvm().removeAll(stale)
    }

    // Dispatches an event to the listeners of the given serial, then to the wildcard ("*") listeners
    private fun notifySerialListeners(serial: String, event: IDeviceListener.() -> Unit) {
        // Listeners for the exact serial get the event first, then those registered under "*",
        // which receive events from every device.
        for (key in arrayOf(serial, "*")) {
            // A key with no registered listeners is skipped.
            val references = serialListeners.vvc()[key] ?: continue
            val stale = ArrayList<vvq<IDeviceListener>>()
            for (reference in references) {
                val listener = reference.get()
                if (listener != null) {
                    try {
                        listener.event()
                    } catch (e: Exception) {
                        // A throwing listener is logged and kept, and the remaining listeners
                        // still receive the event.
                        Logs.error(vvo.vvb.vva(), e, "error while dispatching event")
                    }
                    continue
                }
                stale.add(reference)
            }
            references.removeAll(stale)
        }
    }

    /**
     * Keyed by dev.serial, so the listener hears events from any device with that serial.
     */
    fun addDeviceListener(dev: Device, listener: IDeviceListener) {
        serialListeners.vvg(dev.serial, listener)
    }

    fun removeDeviceListener(dev: Device, listener: IDeviceListener) {
        serialListeners.vvi(dev.serial, listener)
    }

    fun addListener(listener: IDeviceListener) {
        deviceListeners.vvo(listener)
    }

    fun removeListener(listener: IDeviceListener) {
        deviceListeners.vvp(listener)
    }

    /**
     * Stored state is applied to each device as discovery reports it.
     */
    override fun onDeviceFound(driver: Driver, dev: Device) {
        config.applyStoredState(dev)
    }

    override fun onDeviceLink(dev: Device) {
    }

    override fun onDeviceUnlink(dev: Device) {
    }

    override fun onDiscoveryStart(scanner: IScanner) {
    }
    override fun onDiscoveryError(scanner: IScanner, errCode: Int, errText: String) {
        Logs.warn(TAG, "discovery error: $errCode $errText")
    }
    override fun onDiscoveryStop(scanner: IScanner) {
    }

    override fun vva(timestamp: Long, notif: vvf) {
        // Target-specific messages are posted only when vvr accepts notif.vvb(). The
        // measurement-type block below runs whether or not this check passes.
        if (deviceManager.vvo().vvr(notif.vvb())) {
            when(notif.vvb()) {
                "PO3" -> {
                    com.brirotro.sdk.e9.vvo.vva.vvh(vvg(timestamp, notif))
                }
                "BP5" -> {
                    com.brirotro.sdk.e9.vvo.vva.vvh(com.brirotro.sdk.fb.vvf(timestamp, notif))
                }
                "GEMINI" -> {
                    com.brirotro.sdk.e9.vvo.vva.vvh(com.brirotro.sdk.fb.vvf(timestamp, notif))
                }
                "BP550BT" -> {
                    com.brirotro.sdk.e9.vvo.vva.vvh(com.brirotro.sdk.fb.vvf(timestamp, notif))
                }
                DriverInfo.BP550BT.target -> {
                    com.brirotro.sdk.e9.vvo.vva.vvh(com.brirotro.sdk.fb.vvf(timestamp, notif))
                }
                "BP5S" -> {
                    com.brirotro.sdk.e9.vvo.vva.vvh(com.brirotro.sdk.fb.vvf(timestamp, notif))
                }
                "M4000" -> {
                    com.brirotro.sdk.e9.vvo.vva.vvh(vvh(timestamp, notif))
                }
                DriverInfo.BG5.target -> {
                    com.brirotro.sdk.e9.vvo.vva.vvh(com.brirotro.sdk.fb.vvd(timestamp, notif))
                }
                DriverInfo.BG5S.target -> {
                    com.brirotro.sdk.e9.vvo.vva.vvh(com.brirotro.sdk.fb.vvd(timestamp, notif))
                }
                // LINKTOP posts four messages built from the same notification.
                DriverInfo.LINKTOP.target -> {
                    com.brirotro.sdk.e9.vvo.vva.vvh(vvg(timestamp, notif))
                    com.brirotro.sdk.e9.vvo.vva.vvh(com.brirotro.sdk.fb.vvf(timestamp, notif))
                    com.brirotro.sdk.e9.vvo.vva.vvh(com.brirotro.sdk.fb.vvc(timestamp, notif))
                    com.brirotro.sdk.e9.vvo.vva.vvh(vvi(timestamp, notif))
                }
            }
        }

        // Each measurement type is posted only when its own deviceManager.vvo() check passes.
        // Values that match no branch post nothing.
        when(notif.vvb()) {
            "TEMPERATURE" -> {
                if (deviceManager.vvo().vvy()) {
                    com.brirotro.sdk.e9.vvo.vva.vvh(vvi(timestamp, notif))
                }
            }
            "SPO2" -> {
                if (deviceManager.vvo().vvw()) {
                    com.brirotro.sdk.e9.vvo.vva.vvh(vvg(timestamp, notif))
                }
            }
            "SPIROMETRY" -> {
                if (deviceManager.vvo().vvx()) {
                    com.brirotro.sdk.e9.vvo.vva.vvh(vvh(timestamp, notif))
                }
            }
            "PRESSURE" -> {
                if (deviceManager.vvo().vvv()) {
                    com.brirotro.sdk.e9.vvo.vva.vvh(com.brirotro.sdk.fb.vvf(timestamp, notif))
                }
            }
            "GLYCEMIA" -> {
                if (deviceManager.vvo().vvu()) {
                    com.brirotro.sdk.e9.vvo.vva.vvh(com.brirotro.sdk.fb.vvd(timestamp, notif))
                }
            }
            "ECG" -> {
                if (deviceManager.vvo().vvt()) {
                    com.brirotro.sdk.e9.vvo.vva.vvh(com.brirotro.sdk.fb.vvc(timestamp, notif))
                }
            }
            "WEIGHT" -> {
                if (deviceManager.vvo().vvz()) {
                    com.brirotro.sdk.e9.vvo.vva.vvh(com.brirotro.sdk.fb.vvj(timestamp, notif))
                }
            }
        }
    }

    /**
     * Each step is guarded, so a failing scanner recovery or driver teardown does not stop the
     * rest. Listeners are cleared last.
     */
    override fun vve() {
        try {
            discovery.recoverScanners()
        } catch (e: Exception) {
            Logs.error(TAG, e, "teardown:: discoveryService err")
        }

        // Drivers stay in the map after teardown, so a later vvf call skips them in its
        // containsKey checks and only hands them a fresh context.
        for ((key, driver) in drivers) {
            try {
                driver.teardown()
            } catch (e: Exception) {
                Logs.error(TAG, e, "teardown:: ${driver.driverInfo.target} driver err")
            }
        }

        deviceListeners.vvk()
        serialListeners.vvb()
    }

    override fun vvf() {
        discovery.addListener(this)
        deviceListeners.vvo(sdk)
        // If the application context has been collected, setup stops here. This manager and sdk
        // are already registered as listeners, but no scanners or drivers are added.
        val ctx = contextRef.get() ?: return
        discovery.addScanner(vvb(discovery))
        discovery.addScanner(com.brirotro.sdk.da.vvb(ctx, discovery))
        discovery.addScanner(com.brirotro.sdk.ja.vvc(discovery))
        discovery.addScanner(com.brirotro.sdk.driver.ThermometerScanner(discovery))
        discovery.addScanner(com.brirotro.sdk.ua.vvb(ctx, discovery))
        discovery.addScanner(com.brirotro.sdk.la.vvb(ctx, discovery))
        discovery.addScanner(com.brirotro.sdk.ya.vvl(ctx, discovery))
        discovery.addScanner(com.brirotro.sdk.ga.vvb(ctx, discovery))
        discovery.addScanner(com.brirotro.sdk.wa.vvb(ctx, discovery))
        discovery.addScanner(com.brirotro.sdk.suresync.SureSyncDiscovery(ctx, discovery))
        discovery.addScanner(com.brirotro.sdk.sa.vvb(ctx, discovery))
        discovery.addScanner(com.brirotro.sdk.oa.vvc(discovery))

        // Any target already in drivers is skipped, so calling vvf again keeps the existing
        // drivers.
        if (!drivers.containsKey(DriverInfo.PO3.target))
            registerDriver(com.brirotro.sdk.ra.vvb(ctx, deviceListener))
        if (!drivers.containsKey(DriverInfo.BP5.target))
            registerDriver(com.brirotro.sdk.qa.vvd(ctx, deviceListener))
        if (!drivers.containsKey(DriverInfo.BP5S.target))
            registerDriver(vve(ctx, deviceListener))
        if (!drivers.containsKey(DriverInfo.BG5.target)) {
            registerDriver(com.brirotro.sdk.pa.vvb(ctx, deviceListener))
        }
        if (!drivers.containsKey(DriverInfo.BG5S.target)) {
            registerDriver(com.brirotro.sdk.pa.vvc(ctx, deviceListener))
        }
        if (!drivers.containsKey(DriverInfo.BP550BT.target)) {
            registerDriver(com.brirotro.sdk.qa.vvb(ctx, deviceListener))
        }
        if (!drivers.containsKey(DriverInfo.EVERION.target)) {
            registerDriver(com.brirotro.sdk.callback.EverionDriver(ctx, deviceListener))
        }
        if (!drivers.containsKey(DriverInfo.CACHING.target)) {
            registerDriver(com.brirotro.sdk.db.vve(ctx, deviceListener))
        }
        if (!drivers.containsKey(DriverInfo.CHECKME_O2.target)) {
            registerDriver(com.brirotro.sdk.ab.vvb(ctx, deviceListener))
        }

        if (!drivers.containsKey(DriverInfo.THERMOMETER.target)) {
            registerDriver(com.brirotro.sdk.driver.ThermometerDriver(ctx, discovery, deviceListener))
        } else {
            // make sure discovery is up to date
            try {
                // An existing thermometer driver keeps its instance, and setting its discovery points it at
                // the current discovery. A failed cast or call is logged and setup continues.
                val driver = drivers[DriverInfo.THERMOMETER.target] as com.brirotro.sdk.driver.ThermometerDriver
                driver.discovery = discovery
            } catch (e: Exception) {
                Logs.warn(TAG, "WearableManager.setup:: error updating VV200Driver")
            }
        }

        if (!drivers.containsKey(DriverInfo.KA.target)) {
            registerDriver(com.brirotro.sdk.ka.vvc(ctx, deviceListener))
        }

        if (!drivers.containsKey(DriverInfo.BRIROTRO.target)) {
            registerDriver(com.brirotro.sdk.va.vve(ctx, deviceListener))
        }

        if (!drivers.containsKey(DriverInfo.GEMINI.target)) {
            registerDriver(vvs(ctx, deviceListener))
        }

        if (!drivers.containsKey(DriverInfo.M4000.target)) {
            registerDriver(com.brirotro.sdk.ya.vvh(ctx, deviceListener))
        }

        if (!drivers.containsKey(DriverInfo.CMED.target)) {
            registerDriver(com.brirotro.sdk.ha.vvi(ctx, deviceListener))
        }

        if (!drivers.containsKey(DriverInfo.R813.target)) {
            registerDriver(com.brirotro.sdk.xa.vvc(ctx, deviceListener))
        }

        if (!drivers.containsKey(DriverInfo.SURESYNC.target)) {
            registerDriver(com.brirotro.sdk.suresync.SureSyncDriver(ctx, deviceListener))
        }

        if (!drivers.containsKey(DriverInfo.LINKTOP.target)) {
            registerDriver(com.brirotro.sdk.ta.vve(ctx, deviceListener))
        }

        // Covers every driver in the map, including those kept from an earlier call, so each one
        // gets the current context.
        for ((key, driver) in drivers) {
            try {
                driver.setContext(ctx)
            } catch (e: Exception) {
                Logs.error(TAG, e, "setup:: ${driver.driverInfo.target} driver err")
            }
        }
    }

    /**
     * A null body is ignored. Only WaveformsStatus_RQ is acted on, storing its enabled flag under
     * "SendWaveforms"; any other body type is logged.
     */
    override fun vvg(command: String, args: WearableMessage) {
        when (val body = args.body) {
            null -> {}
            is WaveformsStatus_RQ -> preferences.writeBool("SendWaveforms", body.enabled)
            else -> Logs.warn(TAG, "unsupported message type: $command")
        }
    }

    override fun vvi(command: String, args: WearableMessage) {

    }

    fun registerDriver(driver: Driver) {
        try {
            // unexpected duplicate
            if (drivers.containsKey(driver.driverInfo.target)) {
                Logs.warn(TAG, "${driver.driverInfo.target} driver already active")
                // The first driver for a target wins. The rejected one is neither stored nor torn
                // down.
                return
            }

            // The driver is stored before dispatchDriver and addDriver run. If either throws, it
            // stays in drivers and the error is only logged.
            drivers.put(driver.driverInfo.target, driver)
            discovery.dispatchDriver(driver)
            config.addDriver(driver.driverInfo.target, driver)
        } catch (e: Exception) {
            Logs.error(TAG, e, "cannot create ${driver.driverInfo.target} driver")
        }
    }

    fun disableDemoMode() {
        try {
            val demoDrivers = LinkedHashMap<String, Driver>()

            // Demo drivers are recognized only as com.brirotro.sdk.ia.vvd instances. They are
            // gathered first, so drivers is changed only in the loop that follows.
            for ((key, driver) in drivers) {
                if (driver is com.brirotro.sdk.ia.vvd) {
                    demoDrivers[key] = driver
                }
            }

            if (demoDrivers.isEmpty()) {
                Logs.verbose(TAG, "### DEMO:: mode: not active ###")
                return
            }

            for ((key, driver) in demoDrivers) {
                try {
                    // A failed scanner lookup or removal is swallowed, so the driver is still
                    // removed and torn down.
                    discovery.removeScanner(discovery.findScanner(driver.driverInfo.target))
                } catch (e: Exception) {}

                try {
                    // Order: the driver leaves the map, its devices are passed to
                    // deviceManager.vvv, then it is torn down. A throw at any step is logged, and
                    // the next demo driver is still handled.
                    drivers.remove(key)
                    driver.forEachDevice { _, dev -> deviceManager.vvv(dev) }
                    driver.teardown()
                } catch (e: Exception) {
                    Logs.error(TAG, e, "removing demo driver err")
                }
            }

            // Devices of the remaining drivers and all configured devices are also passed to
            // deviceManager.vvv before the configured list is cleared.
            for ((key, driver) in drivers.entries) {
                try {
                    driver.forEachDevice { _, dev -> deviceManager.vvv(dev) }
                } catch (e: Exception) {
                    Logs.error(TAG, e, "removing demo driver err")
                }
            }

            for (dev in config.getConfiguredDevices()) {
                deviceManager.vvv(dev)
            }

            config.clearConfiguredDevices()

            // Only messages that are com.brirotro.sdk.fb.vva are passed to vvb; all others are left
            // as they are.
            for (msg in com.brirotro.sdk.e9.vvo.vva.all()) {
                when (msg) {
                    is com.brirotro.sdk.fb.vva -> com.brirotro.sdk.e9.vvo.vva.vvb(msg)
                }
            }

            Logs.info(TAG, "### DEMO:: mode: disabled ###")
        } catch (e: Exception) {
            Logs.error(TAG, e, "error disabling demo mode")
        }
    }

    fun enableDemoMode() {
        try {
            // Demo mode counts as active if any registered driver is a com.brirotro.sdk.ia.vvd.
            // disableDemoMode uses the same test to find the drivers it removes.
            if (drivers.isNotEmpty()) {
                for ((key, driver) in drivers) {
                    if (driver is com.brirotro.sdk.ia.vvd) {
                        Logs.info(TAG, "### DEMO:: mode already active ###")
                        return
                    }
                }
            }

            Logs.info(TAG, "### DEMO:: mode enabled ###")
            // Without a live application context, no demo scanner or driver is registered.
            val ctx = contextRef.get() ?: return

            discovery.addScanner(com.brirotro.sdk.ia.vvf(ctx, discovery))
            // Each of these goes through registerDriver, so a target already in drivers keeps its
            // existing driver.
            registerDriver(com.brirotro.sdk.ia.vvk(ctx, deviceListener))
            registerDriver(com.brirotro.sdk.ia.vvl(ctx, deviceListener))
            registerDriver(o(ctx, deviceListener))
            registerDriver(vvz(ctx, deviceListener))
            registerDriver(d(ctx, deviceListener))
            registerDriver(l(ctx, deviceListener))
            registerDriver(h(ctx, deviceListener))
            registerDriver(com.brirotro.sdk.ia.vvp(ctx, deviceListener))
        } catch (e: Exception) {
            Logs.error(TAG, e, "error enabling demo mode")
        }
    }

    companion object {
        val TAG: String = WearableManager::class.java.simpleName
    }
}
