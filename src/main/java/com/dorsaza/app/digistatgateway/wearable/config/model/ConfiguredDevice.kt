/*
 * Builds a device from stored metadata, not from a live connection. It is always marked linked and
 * disconnected, and connect, disconnect, start and stop do nothing.
 */
package com.dorsaza.app.digistatgateway.wearable.config.model

import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo

class ConfiguredDevice(meta: DeviceMetadata):
    Device(meta.mac, 0) {
    override val version: String = meta.version
    companion object {
        /**
         * Goes through DeviceMetadata, so only the fields that metadata keeps are carried over.
         */
        fun fromDevice(device: Device) = ConfiguredDevice(DeviceMetadata.fromDevice(device))

    }

    override fun connect() {}

    override fun disconnect() {}

    override fun start() {}

    override fun stop() {}

    init {
        // Looks up driver info again by its stored name.
        info = DriverInfo.fromName(meta.name)
        serial = meta.serial
        status = Device.Status.DISCONNECTED
        linked = true
    }
}
