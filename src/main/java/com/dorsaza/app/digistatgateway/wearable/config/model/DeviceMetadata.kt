/*
 * A serializable record of a device's identity (serial, MAC, driver name, version, manufacturer
 * and measure type). It is what gets stored and later turned back into a ConfiguredDevice.
 */
package com.dorsaza.app.digistatgateway.wearable.config.model

import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import kotlinx.serialization.Serializable

@Serializable
data class DeviceMetadata(val serial: String,
                     val mac: String,
                     val name: String,
                     val version: String = "",
                     val manufacturer: String,
                     val type: DriverInfo.MeasureType) {
    companion object {
        /**
         * Flattens fields from the device and its driver info into one record.
         */
        fun fromDevice(device: Device) = DeviceMetadata(
            device.serial,
            device.mac,
            device.info.name,
            device.version,
            device.info.manufacturer,
            device.info.type
        )
    }
}
