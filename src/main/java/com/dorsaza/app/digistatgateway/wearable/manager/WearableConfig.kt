/*
 * Keeps the stored list of wearable devices and the registered drivers, and tells observers when a
 * device is linked or unlinked. Construction runs loadConfig, which parses the JSON saved under
 * "Wearables" into devicesBySerial and then derives configuredDevices from it. saveConfig goes the
 * other way: it rebuilds devicesBySerial from configuredDevices and writes the result back. So
 * changes made through linkDevice, unlinkDevice or updateConfiguredDevice reach storage and the
 * name queries only once saveConfig runs. The find and has methods answer, per measure category,
 * which stored device name serves it, using name lists drawn from DriverInfo.
 */
package com.dorsaza.app.digistatgateway.wearable.manager

import android.content.Context
import com.dorsaza.app.digistatgateway.preference.PreferenceStore
import com.dorsaza.app.digistatgateway.wearable.config.JsonUtils
import com.dorsaza.app.digistatgateway.wearable.config.model.ConfiguredDevice
import com.dorsaza.app.digistatgateway.wearable.config.model.DeviceMetadata
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.core3.EventBus
import com.brirotro.sdk.dataset.DeviceLinkObserver
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.util5.EqualityWeakReference
import kotlinx.serialization.builtins.ListSerializer
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Observers are read from the inherited listeners map under two keys: a device's info.deviceName
 * and "*".
 */
class WearableConfig(ctx: Context) : EventBus<DeviceLinkObserver?>() {

    companion object {
        var tag: String = WearableConfig::class.java.simpleName
    }

    val preferences = PreferenceStore(ctx)
    /**
     * Metadata as last loaded or saved, keyed by serial; every configured and name query below
     * reads this map, not configuredDevices.
     */
    var devicesBySerial = ConcurrentHashMap<String, DeviceMetadata>()
    /**
     * Working set that link, unlink and update change; it can differ from devicesBySerial until
     * saveConfig runs.
     */
    val configuredDevices = ConcurrentHashMap.newKeySet<ConfiguredDevice>()

    /** The registered drivers by target. */
    val drivers = ConcurrentHashMap<String, Driver>()

    /**
     * Kotlin runs initializers in declaration order, so the category name lists declared further
     * down are still unset here; loadConfig must not use them.
     */
    init {
        loadConfig()
    }

    /**
     * Copies lastUpdate, battery and params from the first configured entry with the same serial
     * onto the device; params are merged, so keys the stored entry lacks keep their current
     * values. With no match the device is left unchanged.
     */
    fun applyStoredState(device: Device) {
        val configuredDevice = configuredDevices.firstOrNull { it.serial == device.serial }
        configuredDevice?.let {
            device.lastUpdate = it.lastUpdate
            device.battery = it.battery
            for (entry in it.params.entries) {
                device.params[entry.key] = entry.value
            }
        }
    }

    fun loadConfig() {
        // An empty stored value means nothing was saved, so parsing is skipped and the map keeps
        // whatever it already holds.
        val config = preferences.readString("Wearables", "")
        Logs.debug(tag, "config: $config")
        if (config.isNotEmpty()) {
            try {
                // The map is not cleared first, so a repeat call merges into it; a later list item
                // with the same serial replaces an earlier one.
                val deviceList = JsonUtils.parse(ListSerializer(DeviceMetadata.serializer()), config)
                for (device in deviceList) {
                    devicesBySerial.put(device.serial, device)
                }
            } catch (e: Exception) {
                // Parsing fails before any put, so the map is untouched; the stored value is wiped
                // so the next load starts empty instead of failing again.
                Logs.error(tag, e, "cannot load configured device")
                // reset on error
                preferences.writeString("Wearables", "")
            }
        }
        // load device list
        configuredDevices.clear()
        try {
            // configuredDevices is rebuilt from devicesBySerial, so anything linked but not saved
            // is dropped on reload.
            configuredDevices.addAll(buildConfiguredDeviceList().asIterable())
        } catch (e: Exception) {
            Logs.error(tag, e, "cannot load configured devices")
        }
    }

    /**
     * configuredDevices is the source here: clearing devicesBySerial first means serials removed
     * by unlinkDevice also vanish from storage and from the name queries. Two configured entries
     * with one serial collapse into whichever is put last.
     */
    fun saveConfig() {
        // rebuild list
        devicesBySerial.clear()
        val deviceList = configuredDevices.map {
            DeviceMetadata.fromDevice(it)
        }
        for (device in deviceList) {
            devicesBySerial.put(device.serial, device)
        }
        // write config
        val config = JsonUtils.serialize(ListSerializer(DeviceMetadata.serializer()), devicesBySerial.values.toList())
        preferences.writeString("Wearables", config)
        Logs.debug(tag, "config (${devicesBySerial.size}): $config")
    }

    /**
     * Wipes storage and both in-memory collections without notifying any observer.
     */
    fun clearDevices() {
        preferences.writeString("Wearables", "")
        configuredDevices.clear()
        devicesBySerial.clear()
    }

    /**
     * Mirror of applyStoredState: the device's lastUpdate, battery and params are copied into its
     * configured entry, and nothing is written until saveConfig.
     */
    fun updateConfiguredDevice(device: Device) {
        val configuredDevice = configuredDevices.firstOrNull { it.serial == device.serial }
        configuredDevice?.let {
            it.lastUpdate = device.lastUpdate
            it.battery = device.battery
            for (entry in device.params.entries) {
                it.params[entry.key] = entry.value
            }
        }
    }

    private fun buildConfiguredDeviceList(): List<ConfiguredDevice> {
        // distinctBy keeps the first entry per serial; the map keys are already unique, so this
        // only matters if ConfiguredDevice changes the serial.
        return devicesBySerial.values.toList().map { ConfiguredDevice(it) }.distinctBy { it.serial }
    }

    /**
     * Marks the device linked, adds it to the working set and notifies observers, first those
     * under its device name and then those under "*"; an observer registered under both is called
     * twice. Nothing is persisted here.
     */
    fun linkDevice(device: Device) {
        try {
            device.linked = true
            configuredDevices.add(ConfiguredDevice.fromDevice(device))
            // notify listeners of this device type, dropping cleared references
            val deviceListeners = listeners[device.info.deviceName]
            if (deviceListeners != null) {
                // Cleared references are gathered and removed after the loop, so the collection is
                // not changed while it is being iterated; one failing listener is logged and the
                // rest still run.
                val stale = mutableListOf<EqualityWeakReference<DeviceLinkObserver?>>()
                for (reference in deviceListeners) {
                    val listener = reference.get()
                    if (listener != null) {
                        try {
                            listener.onDeviceLink(device)
                        } catch (e: Exception) {
                            Logs.error(EventBus.TAG, e, "error while dispatching event")
                        }
                    } else {
                        stale.add(reference)
                    }
                }
                deviceListeners.removeAll(stale)
            }
            // notify listeners of any device type
            val anyListeners = listeners["*"]
            if (anyListeners != null) {
                val stale = mutableListOf<EqualityWeakReference<DeviceLinkObserver?>>()
                for (reference in anyListeners) {
                    val listener = reference.get()
                    if (listener != null) {
                        try {
                            listener.onDeviceLink(device)
                        } catch (e: Exception) {
                            Logs.error(EventBus.TAG, e, "error while dispatching event")
                        }
                    } else {
                        stale.add(reference)
                    }
                }
                anyListeners.removeAll(stale)
            }
        } catch (e: Exception) {
            Logs.error(tag, e, "cannot link device")
        }
    }

    /**
     * Returns true only when an entry left the working set, and observers hear of the unlink only
     * in that case; linked is set false either way.
     */
    fun unlinkDevice(device: Device): Boolean {
        device.linked = false
        // This matches only if a set element equals the Device itself; otherwise the fallback
        // below removes every entry whose serial matches.
        var removedDevice = configuredDevices.remove(device)
        if (!removedDevice) {
            // remove by serial
            removedDevice = configuredDevices.removeIf { it.serial == device.serial }
        }
        if (removedDevice) { // removed from list, no longer configured
            // notify listeners of this device type, dropping cleared references
            val deviceListeners = listeners[device.info.deviceName]
            if (deviceListeners != null) {
                val stale = mutableListOf<EqualityWeakReference<DeviceLinkObserver?>>()
                for (reference in deviceListeners) {
                    val listener = reference.get()
                    if (listener != null) {
                        try {
                            listener.onDeviceUnlink(device)
                        } catch (e: Exception) {
                            Logs.error(EventBus.TAG, e, "error while dispatching event")
                        }
                    } else {
                        stale.add(reference)
                    }
                }
                deviceListeners.removeAll(stale)
            }
            // notify listeners of any device type
            val anyListeners = listeners["*"]
            if (anyListeners != null) {
                val stale = mutableListOf<EqualityWeakReference<DeviceLinkObserver?>>()
                for (reference in anyListeners) {
                    val listener = reference.get()
                    if (listener != null) {
                        try {
                            listener.onDeviceUnlink(device)
                        } catch (e: Exception) {
                            Logs.error(EventBus.TAG, e, "error while dispatching event")
                        }
                    } else {
                        stale.add(reference)
                    }
                }
                anyListeners.removeAll(stale)
            }
        }
        return removedDevice
    }

    /*
     * predicates
     */

    fun addDriver(target: String, driver: Driver) {
        // A second driver for the same target replaces the first.
        drivers[target] = driver
    }

    /**
     * Answers from devicesBySerial, so a device linked but not yet saved reads as not configured.
     */
    fun isDeviceConfigured(device: Device): Boolean {
        return devicesBySerial.containsKey(device.serial)
    }

    fun isSerialConfigured(serial: String): Boolean {
        return devicesBySerial.containsKey(serial)
    }

    // pressure
    private val pressureDeviceNames = DriverInfo.values()
            .filter { it.measureCategories.contains(DriverInfo.MeasureCategory.PRESSURE) }
            .map { it.deviceName }
    /**
     * Scans pressure names in DriverInfo order and returns the first that some stored device
     * carries. If pressure names are [A, B] and only B is stored, this returns B. When none is
     * stored, first throws NoSuchElementException and "" is returned.
     */
    fun findPressureDeviceName(): String {
        return try {
            pressureDeviceNames.first { hasDeviceNamed(it) }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * True exactly when findPressureDeviceName finds a stored name.
     */
    fun hasPressureDeviceName(): Boolean {
        return findPressureDeviceName().isNotEmpty()
    }

    // oximetry
    private val spo2DeviceNames = DriverInfo.values()
            .filter { it.measureCategories.contains(DriverInfo.MeasureCategory.SPO2) }
            .map { it.deviceName }
    /**
     * Same scan as the pressure lookup, over SPO2 names; returns "" when none is stored.
     */
    fun findSpo2DeviceName(): String {
        return try {
            spo2DeviceNames.first { hasDeviceNamed(it) }
        } catch (e: Exception) {
            ""
        }
    }

    fun hasSpo2DeviceName(): Boolean {
        return findSpo2DeviceName().isNotEmpty()
    }

    // spirometer
    private val spirometerDeviceNames = DriverInfo.values()
            .filter { it.measureCategories.contains(DriverInfo.MeasureCategory.SPIROMETER) }
            .map { it.deviceName }
    /**
     * Same scan over SPIROMETER names.
     */
    fun findSpirometerDeviceName(): String {
        return try {
            spirometerDeviceNames.first { hasDeviceNamed(it) }
        } catch (e: Exception) {
            ""
        }
    }

    fun hasSpirometerDeviceName(): Boolean {
        return findSpirometerDeviceName().isNotEmpty()
    }

    // weight scale
    private val weightScaleDeviceNames = DriverInfo.values()
            .filter { it.measureCategories.contains(DriverInfo.MeasureCategory.WEIGHT_SCALE) }
            .map { it.deviceName }
    /**
     * Same scan over WEIGHT_SCALE names.
     */
    fun findWeightScaleDeviceName(): String {
        return try {
            weightScaleDeviceNames.first { hasDeviceNamed(it) }
        } catch (e: Exception) {
            ""
        }
    }

    fun hasWeightScaleDeviceName(): Boolean {
        return findWeightScaleDeviceName().isNotEmpty()
    }

    // glucometer
    private val glucometerDeviceNames = DriverInfo.values()
            .filter { it.measureCategories.contains(DriverInfo.MeasureCategory.GLUCOMETER) }
            .map { it.deviceName }
    /**
     * Same scan over GLUCOMETER names.
     */
    fun findGlucometerDeviceName(): String {
        return try {
            glucometerDeviceNames.first { hasDeviceNamed(it) }
        } catch (e: Exception) {
            ""
        }
    }

    fun hasGlucometerDeviceName(): Boolean {
        return findGlucometerDeviceName().isNotEmpty()
    }

    // thermometer
    private val tempDeviceNames = DriverInfo.values()
            .filter { it.measureCategories.contains(DriverInfo.MeasureCategory.TEMP) }
            .map { it.deviceName }
    /**
     * Same scan over TEMP names.
     */
    fun findTempDeviceName(): String {
        return try {
            tempDeviceNames.first { hasDeviceNamed(it) }
        } catch (e: Exception) {
            ""
        }
    }

    fun hasTempDeviceName(): Boolean {
        return findTempDeviceName().isNotEmpty()
    }

    // ecg
    private val ecgDeviceNames = DriverInfo.values()
            .filter { it.measureCategories.contains(DriverInfo.MeasureCategory.ECG) }
            .map { it.deviceName }
    /**
     * Same scan over ECG names.
     */
    fun findEcgDeviceName(): String {
        return try {
            ecgDeviceNames.first { hasDeviceNamed(it) }
        } catch (e: Exception) {
            ""
        }
    }

    fun hasEcgDeviceName(): Boolean {
        return findEcgDeviceName().isNotEmpty()
    }

    // others

    fun resolveDeviceName(device: String): String {
        // A name is mapped to the stored device of its category; the categories are tested in this
        // order, so a name listed in several uses the first. If pressure names are [A, B], a call
        // with A while only B is stored passes isKnownDevice and returns B. A name outside every
        // list is returned unchanged only when a stored device carries it; otherwise "" is
        // returned.
        if (!isKnownDevice(device)) {
            return ""
        }
        if (pressureDeviceNames.contains(device)) {
            return findPressureDeviceName()
        }
        if (spo2DeviceNames.contains(device)) {
            return findSpo2DeviceName()
        }
        if (spirometerDeviceNames.contains(device)) {
            return findSpirometerDeviceName()
        }
        if (weightScaleDeviceNames.contains(device)) {
            return findWeightScaleDeviceName()
        }
        if (glucometerDeviceNames.contains(device)) {
            return findGlucometerDeviceName()
        }
        if (tempDeviceNames.contains(device)) {
            return findTempDeviceName()
        }
        if (ecgDeviceNames.contains(device)) {
            return findEcgDeviceName()
        }
        return device
    }

    fun hasDeviceNamed(device: String): Boolean {
        // The enumeration is copied into a list, taking a snapshot of the map values at this
        // moment.
        val devices = Collections.list(devicesBySerial.elements())
        return devices.any { it.name == device }
    }

    fun isKnownDevice(device: String): Boolean {
        // Each test passes when the name belongs to a category and any stored device belongs to
        // that same category, even under a different name. Only names outside all categories fall
        // through to the exact-name check.
        if (pressureDeviceNames.contains(device) &&
                Collections.list(devicesBySerial.elements()).any { pressureDeviceNames.contains(it.name) }) {
            return true
        }
        if (spo2DeviceNames.contains(device) &&
                Collections.list(devicesBySerial.elements()).any { spo2DeviceNames.contains(it.name) }) {
            return true
        }
        if (spirometerDeviceNames.contains(device) &&
                Collections.list(devicesBySerial.elements()).any { spirometerDeviceNames.contains(it.name) }) {
            return true
        }
        if (glucometerDeviceNames.contains(device) &&
                Collections.list(devicesBySerial.elements()).any { glucometerDeviceNames.contains(it.name) }) {
            return true
        }
        if (weightScaleDeviceNames.contains(device) &&
                Collections.list(devicesBySerial.elements()).any { weightScaleDeviceNames.contains(it.name) }) {
            return true
        }
        if (tempDeviceNames.contains(device) &&
                Collections.list(devicesBySerial.elements()).any { tempDeviceNames.contains(it.name) }) {
            return true
        }
        if (ecgDeviceNames.contains(device) &&
                Collections.list(devicesBySerial.elements()).any { ecgDeviceNames.contains(it.name) }) {
            return true
        }
        return hasDeviceNamed(device)
    }
}
