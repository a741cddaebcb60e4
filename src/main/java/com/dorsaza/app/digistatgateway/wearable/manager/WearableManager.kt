/*
 * Manages wearable devices: it builds the shared configuration, device registry, status reporter
 * and discovery service from one Context, then registers scanners and drivers when start is
 * called. Every driver gets the same private device listener, which passes each device event to
 * weakly held global listeners and then to listeners keyed by serial, and adds a few side effects
 * such as scanning, rescanning and config updates. schedule turns scheduled notifications into
 * messages on MessageBus, gated by what the configuration holds. enableDemoMode and
 * disableDemoMode add or remove demo scanners and drivers at runtime, and release stops scanners,
 * tears down drivers and drops every listener.
 */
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
import com.brirotro.sdk.battery.ManagerLifecycle
import com.brirotro.sdk.core3.EventBus
import com.brirotro.sdk.core3.SchedulerHolder
import com.brirotro.sdk.core3.WeakObserverSet
import com.brirotro.sdk.dataset.StatusReporter
import com.brirotro.sdk.dataset.DeviceRegistry
import com.brirotro.sdk.dataset.DeviceLinkObserver
import com.brirotro.sdk.demo.DemoDiscovery
import com.brirotro.sdk.demo.DemoDriver
import com.brirotro.sdk.demo.GenericDemoDriver
import com.brirotro.sdk.demo.GlucometerDemoDriver
import com.brirotro.sdk.demo.PressureDemoDriver
import com.brirotro.sdk.demo.ScaleDemoDriver
import com.brirotro.sdk.demo.SpirometerDemoDriver
import com.brirotro.sdk.demo.ThermometerDemoDriver
import com.brirotro.sdk.demo.WaveformDemoDriver
import com.brirotro.sdk.event2.ChannelListener
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.message2.MessageBus
import com.brirotro.sdk.messages.EcgNotificationMessage
import com.brirotro.sdk.messages.GlycemiaNotificationMessage
import com.brirotro.sdk.messages.PressureNotificationMessage
import com.brirotro.sdk.messages.Spo2NotificationMessage
import com.brirotro.sdk.messages.SpirometryNotificationMessage
import com.brirotro.sdk.messages.TemperatureNotificationMessage
import com.brirotro.sdk.messages.WeightNotificationMessage
import com.brirotro.sdk.scanner.DiscoveryListener
import com.brirotro.sdk.schedule.ScheduledNotification
import com.brirotro.sdk.schedule.NotificationScheduler
import com.brirotro.sdk.util5.EqualityWeakReference
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Property initializers and the init block run top to bottom, so deviceManager and statusReporter
 * exist before the init subscriptions, and discovery is built after both of them.
 */
class WearableManager(ctx: Context) : ManagerLifecycle, ChannelListener, DiscoveryListener, NotificationScheduler, DeviceLinkObserver {

    /**
     * This one config instance is shared with DeviceRegistry and DiscoveryService, and schedule
     * reads it back through deviceManager.config.
     */
    val config: WearableConfig = WearableConfig(ctx)
    /**
     * Only onSuccess writes here, storing the waveform flag.
     */
    val preferences = PreferenceStore(ctx)
    val paramsConfiguration = ParamsConfiguration()

    /**
     * Held weakly. start and enableDemoMode return early once the reference has been cleared.
     */
    private val contextRef = WeakReference(ctx.applicationContext)

    /**
     * Keyed by driverInfo.target, so there is at most one driver per target. The map is handed to
     * DeviceRegistry by reference, so that registry sees every registerDriver and disableDemoMode
     * change. Its iterators are weakly consistent and never throw ConcurrentModificationException,
     * so the loops below can run while other threads add drivers.
     */
    val drivers = ConcurrentHashMap<String, Driver>()

    /**
     * Global listeners, receiving events for every device. They are held through
     * EqualityWeakReference, so a listener with no other strong reference can be dropped by
     * notifyListeners.
     */
    private val deviceListeners = WeakObserverSet<IDeviceListener>()
    /**
     * Listeners grouped by device serial, plus the wildcard key "*" that notifySerialListeners
     * also reads.
     */
    private val serialListeners = EventBus<IDeviceListener>()

    var deviceManager = DeviceRegistry(config, drivers)
    var statusReporter = StatusReporter(ctx, deviceManager)

    /**
     * statusReporter is added to config's listeners before this manager.
     */
    init {
        config.subscribeAll(statusReporter)
        config.subscribeAll(this)
    }

    /**
     * Built from the same deviceManager and config. deviceListener uses it to start scans and to
     * look for missing devices.
     */
    val discovery = DiscoveryService(deviceManager, config)

    /**
     * The single listener passed to every driver that start and enableDemoMode create. Each
     * callback notifies the global listeners first and the per-serial listeners second, and a few
     * callbacks add their own side effect after that.
     */
    private val deviceListener = object : IDeviceListener {

        override fun onDeviceConnecting(dev: Device) {
            notifyListeners {
                onDeviceConnecting(dev)
            }
            notifySerialListeners(dev.serial) {
                onDeviceConnecting(dev)
            }

            // A scan is started for the connecting device's target only when discovery reports
            // support for that target. For other targets, connecting only notifies listeners.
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

            // Inside the anonymous object, this is the listener and not the manager. For that
            // reason the scheduled lambda passes this@WearableManager explicitly.
            fun restartDiscovery(manager: WearableManager) {
                manager.discovery.scanForMissingDevices()
            }

            // The rescan for missing devices runs 5000 ms later instead of inline.
            SchedulerHolder.executeAfter(5000L) {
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

            // This runs after both listener groups have been told about the disconnect, so the
            // listeners see the device before config records its new state.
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

        // The same offlineData collection is passed to every listener in both groups.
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
        // Cleared references are gathered during the loop and removed only afterwards, so the
        // observer collection is not changed while it is being iterated.
        val stale = ArrayList<EqualityWeakReference<IDeviceListener>>()
        for (reference in deviceListeners.observers) {
            try {
                val listener = reference.get()
                if (listener != null) {
                    listener.event()
                    // The continue skips the stale list, so a live listener is never removed.
                    continue
                }
                stale.add(reference)
            } catch (e: Exception) {
                // An exception from one listener, or from reading its reference, is logged and the
                // loop moves on. That listener stays registered.
                Logs.error(WeakObserverSet.TAG, e, "error while dispatching event")
            }
        }
        deviceListeners.observers.removeAll(stale)
    }

    // Dispatches an event to the listeners of the given serial, then to the wildcard ("*") listeners
    private fun notifySerialListeners(serial: String, event: IDeviceListener.() -> Unit) {
        // For serial "A1", listeners under "A1" run first, then those under "*". A listener
        // subscribed under both keys therefore receives the event twice.
        for (key in arrayOf(serial, "*")) {
            // A key with no subscriptions is skipped without any error.
            val references = serialListeners.listeners[key] ?: continue
            val stale = ArrayList<EqualityWeakReference<IDeviceListener>>()
            for (reference in references) {
                val listener = reference.get()
                if (listener != null) {
                    try {
                        listener.event()
                    } catch (e: Exception) {
                        Logs.error(EventBus.TAG, e, "error while dispatching event")
                    }
                    continue
                }
                stale.add(reference)
            }
            // Stale references are removed only from the list for the current key, after its loop
            // finishes.
            references.removeAll(stale)
        }
    }

    /**
     * The listener is keyed by dev.serial, the same key notifySerialListeners looks up.
     * removeDeviceListener must be given a device with the same serial to undo this.
     */
    fun addDeviceListener(dev: Device, listener: IDeviceListener) {
        serialListeners.subscribe(dev.serial, listener)
    }

    fun removeDeviceListener(dev: Device, listener: IDeviceListener) {
        serialListeners.unsubscribe(dev.serial, listener)
    }

    /**
     * Added to the weakly held set, so the caller must keep its own strong reference for events to
     * keep arriving.
     */
    fun addListener(listener: IDeviceListener) {
        deviceListeners.addObserver(listener)
    }

    fun removeListener(listener: IDeviceListener) {
        deviceListeners.removeObserver(listener)
    }

    override fun onDeviceFound(driver: Driver, dev: Device) {
        // A device reported by discovery gets its stored state applied from config. No listener is
        // notified from here.
        config.applyStoredState(dev)
    }

    override fun onDeviceLink(dev: Device) {
    }

    override fun onDeviceUnlink(dev: Device) {
    }

    override fun onDiscoveryStart(scanner: IScanner) {
    }
    override fun onDiscoveryError(scanner: IScanner, errCode: Int, errText: String) {
        // Discovery errors are only logged as warnings. Nothing is retried from this callback.
        Logs.warn(TAG, "discovery error: $errCode $errText")
    }
    override fun onDiscoveryStop(scanner: IScanner) {
    }

    override fun schedule(timestamp: Long, notif: ScheduledNotification) {
        // Target-specific messages are posted only when a device of that name is configured. The
        // measurement-type block below runs whether or not this check passes.
        if (deviceManager.config.isKnownDevice(notif.type)) {
            // A when takes only its first matching branch. If a DriverInfo target constant equals
            // an earlier string literal, the earlier branch handles it. For example, type "BP5",
            // when it is a known device, pushes one PressureNotificationMessage, and the second
            // when has no "BP5" branch, so nothing else is posted.
            when(notif.type) {
                "PO3" -> {
                    MessageBus.push(Spo2NotificationMessage(timestamp, notif))
                }
                "BP5" -> {
                    MessageBus.push(PressureNotificationMessage(timestamp, notif))
                }
                "GEMINI" -> {
                    MessageBus.push(PressureNotificationMessage(timestamp, notif))
                }
                "BP550BT" -> {
                    MessageBus.push(PressureNotificationMessage(timestamp, notif))
                }
                DriverInfo.BP550BT.target -> {
                    MessageBus.push(PressureNotificationMessage(timestamp, notif))
                }
                "BP5S" -> {
                    MessageBus.push(PressureNotificationMessage(timestamp, notif))
                }
                "M4000" -> {
                    MessageBus.push(SpirometryNotificationMessage(timestamp, notif))
                }
                DriverInfo.BG5.target -> {
                    MessageBus.push(GlycemiaNotificationMessage(timestamp, notif))
                }
                DriverInfo.BG5S.target -> {
                    MessageBus.push(GlycemiaNotificationMessage(timestamp, notif))
                }
                DriverInfo.LINKTOP.target -> {
                    // This one notification fans out into four messages of different measurement
                    // types, all with the same timestamp.
                    MessageBus.push(Spo2NotificationMessage(timestamp, notif))
                    MessageBus.push(PressureNotificationMessage(timestamp, notif))
                    MessageBus.push(EcgNotificationMessage(timestamp, notif))
                    MessageBus.push(TemperatureNotificationMessage(timestamp, notif))
                }
            }
        }

        // Each measurement type is posted only when a device of its category is configured.
        // Values that match no branch post nothing.
        when(notif.type) {
            "TEMPERATURE" -> {
                if (deviceManager.config.hasTempDeviceName()) {
                    MessageBus.push(TemperatureNotificationMessage(timestamp, notif))
                }
            }
            "SPO2" -> {
                if (deviceManager.config.hasSpo2DeviceName()) {
                    MessageBus.push(Spo2NotificationMessage(timestamp, notif))
                }
            }
            "SPIROMETRY" -> {
                if (deviceManager.config.hasSpirometerDeviceName()) {
                    MessageBus.push(SpirometryNotificationMessage(timestamp, notif))
                }
            }
            "PRESSURE" -> {
                if (deviceManager.config.hasPressureDeviceName()) {
                    MessageBus.push(PressureNotificationMessage(timestamp, notif))
                }
            }
            "GLYCEMIA" -> {
                if (deviceManager.config.hasGlucometerDeviceName()) {
                    MessageBus.push(GlycemiaNotificationMessage(timestamp, notif))
                }
            }
            "ECG" -> {
                if (deviceManager.config.hasEcgDeviceName()) {
                    MessageBus.push(EcgNotificationMessage(timestamp, notif))
                }
            }
            "WEIGHT" -> {
                if (deviceManager.config.hasWeightScaleDeviceName()) {
                    MessageBus.push(WeightNotificationMessage(timestamp, notif))
                }
            }
        }
    }

    override fun release() {
        try {
            // Scanner recovery comes first, and a failure here is logged so that the drivers are
            // still torn down.
            discovery.recoverScanners()
        } catch (e: Exception) {
            Logs.error(TAG, e, "teardown:: discoveryService err")
        }

        // Drivers stay in the map after teardown, so a later start call skips them in its
        // containsKey checks and only hands them a fresh context.
        for ((key, driver) in drivers) {
            try {
                // Each driver is torn down in its own try, so one failing driver does not stop the
                // others.
                driver.teardown()
            } catch (e: Exception) {
                Logs.error(TAG, e, "teardown:: ${driver.driverInfo.target} driver err")
            }
        }

        // Listeners are cleared after the drivers are torn down, so events that drivers emit while
        // tearing down can still reach them.
        deviceListeners.clear()
        serialListeners.clearAll()
    }

    override fun start() {
        // Both registrations happen before the context check, so they take place even when no
        // scanners or drivers can be created.
        discovery.addListener(this)
        deviceListeners.addObserver(statusReporter)
        // If the application context has been collected, setup stops here. This manager and statusReporter
        // are already registered as listeners, but no scanners or drivers are added.
        val ctx = contextRef.get() ?: return
        // Scanners are added before any driver is registered. registerDriver then passes each new
        // driver to discovery through dispatchDriver.
        discovery.addScanner(com.brirotro.sdk.device10.DeviceScanner(discovery))
        discovery.addScanner(com.brirotro.sdk.discovery.CosinussDiscovery(ctx, discovery))
        discovery.addScanner(com.brirotro.sdk.device4.IHealthDiscovery(discovery))
        discovery.addScanner(com.brirotro.sdk.driver.ThermometerScanner(discovery))
        discovery.addScanner(com.brirotro.sdk.discovery2.LinktopScanner(ctx, discovery))
        discovery.addScanner(com.brirotro.sdk.discovery3.OxitoneDiscovery(ctx, discovery))
        discovery.addScanner(com.brirotro.sdk.m4000.M4000Scanner(ctx, discovery))
        discovery.addScanner(com.brirotro.sdk.quasanix.QuasanixDiscovery(ctx, discovery))
        discovery.addScanner(com.brirotro.sdk.device2.GeminiScanner(ctx, discovery))
        discovery.addScanner(com.brirotro.sdk.suresync.SureSyncDiscovery(ctx, discovery))
        discovery.addScanner(com.brirotro.sdk.device9.R813Scanner(ctx, discovery))
        discovery.addScanner(com.brirotro.sdk.ka.KaScanner(discovery))

        // Any target already in drivers is skipped, so calling start again keeps the existing
        // drivers.
        if (!drivers.containsKey(DriverInfo.PO3.target))
            // Each call goes through registerDriver, which checks the target again and logs a
            // warning on a duplicate.
            registerDriver(com.brirotro.sdk.po3.Po3Driver(ctx, deviceListener))
        if (!drivers.containsKey(DriverInfo.BP5.target))
            registerDriver(com.brirotro.sdk.ihealth.Bp5Driver(ctx, deviceListener))
        if (!drivers.containsKey(DriverInfo.BP5S.target))
            registerDriver(com.brirotro.sdk.ihealth.Bp5sDriver(ctx, deviceListener))
        if (!drivers.containsKey(DriverInfo.BG5.target)) {
            registerDriver(com.brirotro.sdk.device5.Bg5Driver(ctx, deviceListener))
        }
        if (!drivers.containsKey(DriverInfo.BG5S.target)) {
            registerDriver(com.brirotro.sdk.device5.Bg5sDriver(ctx, deviceListener))
        }
        if (!drivers.containsKey(DriverInfo.BP550BT.target)) {
            registerDriver(com.brirotro.sdk.ihealth.Bp550BtDriver(ctx, deviceListener))
        }
        if (!drivers.containsKey(DriverInfo.EVERION.target)) {
            registerDriver(com.brirotro.sdk.callback.EverionDriver(ctx, deviceListener))
        }
        if (!drivers.containsKey(DriverInfo.CACHING.target)) {
            registerDriver(com.brirotro.sdk.driver2.CachingDriver(ctx, deviceListener))
        }
        if (!drivers.containsKey(DriverInfo.CHECKME_O2.target)) {
            registerDriver(com.brirotro.sdk.checkme.CheckmeDriver(ctx, deviceListener))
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
            registerDriver(com.brirotro.sdk.ka.KaDriver(ctx, deviceListener))
        }

        if (!drivers.containsKey(DriverInfo.BRIROTRO.target)) {
            registerDriver(com.brirotro.sdk.device6.BrirotroDriver(ctx, deviceListener))
        }

        // The Oxitone's scanner hands its devices to a driver of its own entry.
        if (!drivers.containsKey(DriverInfo.OXITONE_1000M.target)) {
            registerDriver(com.brirotro.sdk.device6.BrirotroDriver(ctx, deviceListener).apply { configure(DriverInfo.OXITONE_1000M) })
        }

        if (!drivers.containsKey(DriverInfo.GEMINI.target)) {
            registerDriver(com.brirotro.sdk.device2.GeminiDriver(ctx, deviceListener))
        }

        if (!drivers.containsKey(DriverInfo.M4000.target)) {
            registerDriver(com.brirotro.sdk.m4000.M4000Driver(ctx, deviceListener))
        }

        if (!drivers.containsKey(DriverInfo.CMED.target)) {
            registerDriver(com.brirotro.sdk.health2.CMedDriver(ctx, deviceListener))
        }

        if (!drivers.containsKey(DriverInfo.R813.target)) {
            registerDriver(com.brirotro.sdk.device9.R813Driver(ctx, deviceListener))
        }

        if (!drivers.containsKey(DriverInfo.SURESYNC.target)) {
            registerDriver(com.brirotro.sdk.suresync.SureSyncDriver(ctx, deviceListener))
        }

        // The Linktop monitor that its scanner finds is the HC03 that the measure screens know.
        if (!drivers.containsKey(DriverInfo.LINKTOP.target)) {
            registerDriver(com.brirotro.sdk.linktop.LinktopDriver(ctx, deviceListener).apply { configure(DriverInfo.HC03) })
        }

        // Every driver in the map gets the current context, including those kept from an earlier
        // start or added by demo mode. A failure is logged and the loop continues.
        for ((key, driver) in drivers) {
            try {
                driver.setContext(ctx)
            } catch (e: Exception) {
                Logs.error(TAG, e, "setup:: ${driver.driverInfo.target} driver err")
            }
        }
    }

    override fun onSuccess(command: String, args: WearableMessage) {
        // A null body is ignored. A WaveformsStatus_RQ body stores its enabled flag under
        // "SendWaveforms". Any other body type is only logged together with the command name.
        when (val body = args.body) {
            null -> {}
            is WaveformsStatus_RQ -> preferences.writeBool("SendWaveforms", body.enabled)
            else -> Logs.warn(TAG, "unsupported message type: $command")
        }
    }

    /**
     * Failed commands are ignored, and nothing is logged or stored.
     */
    override fun onFailure(command: String, args: WearableMessage) {

    }

    /**
     * The order is: store in drivers, hand to discovery, then add to config. An exception is
     * logged, and any step already done is not undone.
     */
    fun registerDriver(driver: Driver) {
        try {
            // unexpected duplicate
            if (drivers.containsKey(driver.driverInfo.target)) {
                // On a duplicate target, the new instance is neither stored, dispatched nor added
                // to config. The driver already registered stays in place.
                Logs.warn(TAG, "${driver.driverInfo.target} driver already active")
                return
            }

            drivers.put(driver.driverInfo.target, driver)
            discovery.dispatchDriver(driver)
            config.addDriver(driver.driverInfo.target, driver)
        } catch (e: Exception) {
            Logs.error(TAG, e, "cannot create ${driver.driverInfo.target} driver")
        }
    }

    fun disableDemoMode() {
        try {
            // A LinkedHashMap keeps the demo drivers in the order they were found, and they are
            // removed in that order.
            val demoDrivers = LinkedHashMap<String, Driver>()

            // Demo drivers are recognized only as DemoDriver instances. They are
            // gathered first, so drivers is changed only in the loop that follows.
            for ((key, driver) in drivers) {
                if (driver is DemoDriver) {
                    demoDrivers[key] = driver
                }
            }

            if (demoDrivers.isEmpty()) {
                Logs.verbose(TAG, "### DEMO:: mode: not active ###")
                return
            }

            for ((key, driver) in demoDrivers) {
                try {
                    // The scanner is looked up by the driver's target. Any exception from the
                    // lookup or the removal is dropped without logging.
                    discovery.removeScanner(discovery.findScanner(driver.driverInfo.target))
                } catch (e: Exception) {}

                try {
                    // Order: the driver leaves the map, its devices are passed to
                    // deviceManager.unlinkDevice, then it is torn down. A throw at any step is logged, and
                    // the next demo driver is still handled.
                    drivers.remove(key)
                    driver.forEachDevice { _, dev -> deviceManager.unlinkDevice(dev) }
                    driver.teardown()
                } catch (e: Exception) {
                    Logs.error(TAG, e, "removing demo driver err")
                }
            }

            // Devices of the remaining drivers and all configured devices are also passed to
            // deviceManager.unlinkDevice before the configured list is cleared.
            for ((key, driver) in drivers.entries) {
                try {
                    driver.forEachDevice { _, dev -> deviceManager.unlinkDevice(dev) }
                } catch (e: Exception) {
                    Logs.error(TAG, e, "removing demo driver err")
                }
            }

            // After unlinking, the configured list is cleared, so config holds no devices once
            // demo mode is disabled.
            for (dev in config.configuredDevices) {
                deviceManager.unlinkDevice(dev)
            }

            config.clearDevices()

            // Only the demo-mode messages are removed; all others are left as they are.
            for (msg in MessageBus.all()) {
                when (msg) {
                    is com.brirotro.sdk.demo2.DemoModeActiveMessage -> MessageBus.remove(msg)
                }
            }

            // This is logged only when at least one demo driver was found, because the empty case
            // returned earlier.
            Logs.info(TAG, "### DEMO:: mode: disabled ###")
        } catch (e: Exception) {
            Logs.error(TAG, e, "error disabling demo mode")
        }
    }

    fun enableDemoMode() {
        try {
            // Demo mode counts as active if any registered driver is a DemoDriver.
            // disableDemoMode uses the same test to find the drivers it removes.
            if (drivers.isNotEmpty()) {
                // The loop returns on the first DemoDriver it finds, so the scan stops early once
                // demo mode is detected.
                for ((key, driver) in drivers) {
                    if (driver is DemoDriver) {
                        Logs.info(TAG, "### DEMO:: mode already active ###")
                        return
                    }
                }
            }

            // The enabled message is logged before the context check, so it also appears when the
            // method returns without adding anything.
            Logs.info(TAG, "### DEMO:: mode enabled ###")
            val ctx = contextRef.get() ?: return

            // One demo scanner and eight demo drivers are added. Each driver goes through
            // registerDriver, so a target that is already present is skipped with a warning while
            // the rest are still registered.
            discovery.addScanner(DemoDiscovery(ctx, discovery))
            registerDriver(GenericDemoDriver(ctx, deviceListener))
            registerDriver(WaveformDemoDriver(ctx, deviceListener))
            registerDriver(PressureDemoDriver(ctx, deviceListener))
            registerDriver(ThermometerDemoDriver(ctx, deviceListener))
            registerDriver(SpirometerDemoDriver(ctx, deviceListener))
            registerDriver(ScaleDemoDriver(ctx, deviceListener))
            registerDriver(GlucometerDemoDriver(ctx, deviceListener))
            registerDriver(com.brirotro.sdk.demo.OximeterDemoDriver(ctx, deviceListener))
        } catch (e: Exception) {
            Logs.error(TAG, e, "error enabling demo mode")
        }
    }

    companion object {
        /**
         * Every log call in this class uses the class's simple name as its tag.
         */
        val TAG: String = WearableManager::class.java.simpleName
    }
}
