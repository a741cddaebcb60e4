/*
 * Turns a pipe-separated barcode string into device metadata. parseBarcode splits and validates
 * the text into a BarcodeDevice. fromBarcode then converts that device to DeviceMetadata through
 * toDeviceMetadata, logging and returning null when parsing fails.
 */
package com.brirotro.sdk.barcode

import com.dorsaza.app.digistatgateway.wearable.config.model.DeviceMetadata
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.sdk.log.Logs

class BarcodeDevice {

	var driverInfo: DriverInfo = DriverInfo.UNKNOWN
	var deviceId: String = ""
	var serialNumber: String = ""
	var deviceName: String = ""

	companion object {
		private val TAG: String = BarcodeDevice::class.java.simpleName

		fun fromBarcode(barcodeString: String): DeviceMetadata? {
			try {
				val barcodeDevice = parseBarcode(barcodeString)
				return barcodeDevice.toDeviceMetadata()
			} catch (e: Exception) {
				Logs.error(tag, e, "cannot create device from $barcodeString")
			}
			return null
		}

		// Expected format: driverId|deviceId|deviceName[|serialNumber]
		fun parseBarcode(barcode: String): BarcodeDevice {
			val parts = barcode.split("|")
			val partNum = parts.size
			val device = BarcodeDevice()
			// Only 3 or 4 fields are accepted: "7|AA:BB|Pump" yields 3 parts and leaves the serial
			// unset, while 2 or 5 parts throw here.
			if (partNum < 3 || partNum >= 5) {
				throw IllegalArgumentException("wrong format: $barcode")
			}

			// A non-numeric driver id throws NumberFormatException, which fromBarcode catches and
			// turns into null.
			val driverId = parts[0].toInt()
			device.driverInfo = DriverInfo.fromId(driverId)
			device.deviceId = parts[1]
			device.deviceName = parts[2]
			if (parts.size == 4) {
				device.serialNumber = parts[3]
			}
			return device
		}

		val tag: String
			get() = TAG

		/**
		 * deviceId is passed as the mac field, and manufacturer and type come from the DriverInfo
		 * looked up by id.
		 */
		fun BarcodeDevice.toDeviceMetadata(): DeviceMetadata {
			return DeviceMetadata(serial = this.serialNumber, mac = this.deviceId, name = this.deviceName, manufacturer = this.driverInfo.manufacturer, type = this.driverInfo.type)
		}
	}
}
