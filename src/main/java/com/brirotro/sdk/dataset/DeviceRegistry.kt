/*
 * Keeps the drivers map and the WearableConfig in step about which devices exist and which are
 * linked. Lookups walk each driver's devices through forEachDevice. Link and unlink set the
 * device's linked flag, add it to or remove it from the driver keyed by the device's info.name,
 * and then record the change in the config. The devices getter merges both sources again on every
 * read.
 */
package com.brirotro.sdk.dataset

import com.dorsaza.app.digistatgateway.wearable.config.model.ConfiguredDevice
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.dorsaza.app.digistatgateway.wearable.manager.WearableConfig
import com.brirotro.sdk.log.Logs

class DeviceRegistry(val config: WearableConfig, val drivers: Map<String, Driver>) {

    // Linked devices known to a driver come first, followed by the configured devices not yet linked
    val devices: List<Device>
        get() {
            val view = config.configuredDevices
            val allDevices = mutableListOf<Device>()
            // Starts from every configured device; entries found linked in a driver are removed
            // below, so they are not listed twice.
            allDevices.addAll(view)

            val devices = mutableListOf<Device>()


            for ((_, driver) in drivers) {
                view.forEach {
                    if (driver.containsDevice(it.serial))
                        driver.invokeIfPresent(
                            it.serial
                        ) { _, dev ->
                            if (dev.linked) {
                                devices.add(dev)
                                // The configured entry `it` is removed, not `dev`, so the driver's
                                // object takes its place in the result.
                                allDevices.remove(it)
                            }
                        }
                }
            }
            devices.addAll(allDevices)
            return devices
        }


    fun getDevicesByType(type: DriverInfo.MeasureType): List<Device> {
        val list = mutableListOf<Device>()
        for ((_, driver) in drivers) {
            if (driver.driverInfo.type == type) {
                driver.forEachDevice { _, device ->
                    list.add(device)
                }
            }
        }
        return list
    }

    fun getDevicesByTarget(target: String, linkedOnly: Boolean = true): List<Device> {
        val list = mutableListOf<Device>()
        drivers.values.forEach { driver ->
            driver.forEachDevice { _, device ->
                if (device.info.name + device.version == target || device.info.name == target) {
                    if (!linkedOnly || device.linked)
                        list.add(device)
                }
            }
        }
        return list
    }

    fun getDevice(target: String): Device? {
        // Searches the merged devices list, so a linked driver device is returned before a
        // configured one with the same name; returns null when nothing matches.
        devices.forEach {
            if (it.info.name == target)
                return it
        }
        return null
    }

    fun linkDevice(device: Device) {
        device.linked = true
        // Drivers are keyed by device name; with no matching driver the device is still marked
        // linked and written to the config.
        val driver = drivers[device.info.name]
        if (driver != null) {
            driver.addDevice(device)
        } else Logs.error(
            TAG, "driver unavailable for " + device.info.name
        )
        config.linkDevice(device)
    }

    val linkedDevices: List<Device>
        get() {
            val list = mutableListOf<Device>()
            drivers.entries.forEach {
                it.value.forEachDevice { _, device ->
                    if (device.linked) list.add(device)
                }
            }
            return list
        }

    fun unlinkByTarget(target: String) {
        drivers.entries.forEach {
            val driver = it.value
            var found: Device? = null
            driver.forEachDevice { _, device ->
                if (device.info.name == target) found = device
            }
            // Every driver is searched, and in each one only the last device with the target name
            // is unlinked.
            if (found != null) {
                found!!.linked = false
                config.updateConfiguredDevice(found!!)
                driver.removeDevice(found!!.serial)
            }
        }
    }

    fun unlinkDevice(device: Device) {
        device.linked = false
        val driver = drivers[device.info.name]
        if (driver != null) {
            config.updateConfiguredDevice(device)
            driver.removeDevice(device.serial)
        } else Logs.error(TAG, "driver unavailable for ${device.info.name}")
        // Runs even when no driver was found, though the configured entry is updated with linked
        // false only when a driver exists.
        config.unlinkDevice(device)
    }

    companion object {
        val TAG = DeviceRegistry::class.java.simpleName
    }
}
