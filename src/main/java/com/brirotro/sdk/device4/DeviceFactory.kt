/*
 * Maps a scanned iHealth device type string to the matching Device subclass, built with the
 * advertised MAC address and signal strength. The single companion method tests the type against
 * each supported model in a fixed order, and anything unmatched is logged and rejected with an
 * exception, so scan callbacks get either a concrete device or a failure.
 */
package com.brirotro.sdk.device4

import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.device5.Bg5Device
import com.brirotro.sdk.device5.Bg5sDevice
import com.brirotro.sdk.ihealth.Bp550BtDevice
import com.brirotro.sdk.ihealth.Bp5Device
import com.brirotro.sdk.ihealth.Bp5sDevice
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.po3.Po3Device

/**
 * Return the corresponding device object according to the device type
 */
internal class DeviceFactory {
    companion object {
        /**
         * @exception IllegalArgumentException if the type is not supported
         */
        @Throws(IllegalArgumentException::class)
        fun createDevice(type: String, mac: String, rssi: Int): Device {
            if (type == DriverInfo.PO3.target) {
                return Po3Device(mac, rssi)
            }
            if (type == DriverInfo.BP5.target) {
                return Bp5Device(type, mac, rssi)
            }
            // Matched by substring rather than equality, so any type name that holds 550BT yields
            // a Bp550BtDevice; this test runs before the S-suffixed checks.
            if (type.contains("550BT")) {
               return Bp550BtDevice(type, mac, rssi)
            }
            if (type == DriverInfo.BP5.target + "S") {
                return Bp5sDevice(type, mac, rssi)
            }
            if (type == DriverInfo.BG5.target) {
                return Bg5Device(type, mac, rssi)
            }
            if (type == DriverInfo.BG5.target + "S") {
                return Bg5sDevice(type, mac, rssi)
            }
            Logs.warn("IHealthDeviceFactory", "$type unsupported")
            throw IllegalArgumentException("$type unsupported")
        }
    }
}
