package com.brirotro.sdk.device10

import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.checkme.CheckmeDevice
import com.brirotro.sdk.driver2.EcgDevice
import com.brirotro.sdk.log.Logs

internal class DeviceFactory {
    companion object {
        /**
         * Maps a driver key to its device wrapper; any key other than the Brirotro ECG or Checkme
         * O2 key is logged and throws IllegalArgumentException.
         */
        fun create(key: String, dev: com.brirotro.sdk.model.Device): Device {
            return if (key == DriverInfo.BRIROTRO.target) {
                EcgDevice(dev)
            } else if (key == DriverInfo.CHECKME_O2.target) {
                CheckmeDevice(dev)
            } else {
                Logs.error("BrirotroDeviceFactory", "${dev.name} unsupported")
                throw IllegalArgumentException("${dev.name} unsupported")
            }
        }
    }
}
