/*
 * Bridges the reader's BLE callbacks to the Device framework. setContext builds the reader and
 * registers this driver as its listener. Discovery callbacks create a ThermometerDevice and pass
 * only unknown serials to the discovery listener. Reading, miss and loss callbacks look up a
 * registered device by serial and update it. When Bluetooth goes down, or a connection times out
 * with no data flowing, every device is disconnected and cleared.
 */
package com.brirotro.sdk.driver

import android.content.Context
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.dorsaza.app.digistatgateway.wearable.core.device.IDeviceListener
import com.dorsaza.app.digistatgateway.wearable.core.driver.Driver
import com.dorsaza.app.digistatgateway.wearable.core.driver.DriverInfo
import com.brirotro.model.CacheTempData
import com.brirotro.model.ChargerInfo
import com.brirotro.model.DeviceInfo
import com.brirotro.model.TemperatureInfo
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.scanner.DiscoveryListener
import com.brirotro.vdireader.VDICommonBleListener
import com.brirotro.vdireader.VDIType
import com.brirotro.vdireaderimpl.VDIBleThermometerL

class ThermometerDriver(ctx: Context, var discovery: DiscoveryListener, private val listener: IDeviceListener) : Driver(ctx), VDICommonBleListener {

    var reader: VDIBleThermometerL? = null
    override var driverInfo: DriverInfo = DriverInfo.THERMOMETER

    override fun setContext(ctx: Context) {
        super.setContext(ctx)
        try {
            // If construction throws, reader stays null. The listener is then never set,
            // onNewDeviceDiscovered returns early, and the scanner's startScan returns false.
            reader = VDIBleThermometerL(ctx)
        } catch (e: Exception) {
        }
        reader?.setListener(this)
    }

    override fun teardown() {
        super.teardown()
        try {
            // The reader's device list is purged before the reader is destroyed, and any throwable
            // from either call is ignored.
            reader?.purgePDList()
            reader?.destroy()
        } catch (e: Throwable) {
        }
    }

    override fun onConnectionTimeout(device: Device) {
        super.onConnectionTimeout(device)
        // When the timed-out device is not receiving data, all devices are dropped, not only that
        // one.
        if (!device.isReceivingData) {
            forEachDevice { _, dev -> dev.disconnect() }
            clearDevices()
        }
    }

    override fun onBluetoothDown() {
        super.onBluetoothDown()
        forEachDevice { _, dev -> dev.disconnect() }
        clearDevices()
    }

    override val deviceListener: IDeviceListener
        get() = listener

    override fun onCachedHistoryTemperatureUpdated(cacheTempData: CacheTempData?, history: MutableList<CacheTempData>?) {
    }

    override fun onCachedRealTemperatureUpdated(temp: CacheTempData) {
        invokeIfPresent(temp.sn) { _, dev ->
            val device = dev as ThermometerDevice
            // A cached real reading resets the counter that onTemperatureMissed compares.
            device.missedCount = 0
            device.rssi = temp.rssi
            device.updateTemperature(
                    TemperatureReading(temp.rawTemperature,
                            temp.displayTemperature,
                            temp.temperatureStatus
                    )
            )
            // Listeners hear of a status update only when the battery level changes, not on every
            // reading.
            if (device.battery != temp.patchBatteryLevel) {
                device.battery = temp.patchBatteryLevel
                device.notifyOnDeviceStatusUpdate()
            }
        }
    }

    override fun onChargerInfoUpdate(chargerInfo: ChargerInfo) {
    }

    override fun onDeviceLost(deviceId: String) {
        invokeIfPresent(deviceId) { _, dev -> dev.notifyOnDeviceDisconnected() }
    }

    override fun onNewDeviceDiscovered(deviceInfo: DeviceInfo) {
        Logs.info(tag, "onNewDeviceDiscovered: ${deviceInfo.sn}")
        val reader = this.reader ?: return
        // macAddress is asserted non-null. The device is built before the duplicate check so that
        // its dot-normalised serial is the one compared.
        val sensor = ThermometerDevice(reader, deviceInfo.sn, deviceInfo.macAddress!!, deviceInfo.rssi)
        // A serial that is already registered is ignored, so repeated discovery of the same patch
        // reports it only once.
        if (!containsDevice(sensor.serial)) {
            sensor.info = driverInfo
            discovery.onDeviceFound(this, sensor)
        }
    }

    override fun onTemperatureAbnormalStatusUpdate(deviceId: String, state: VDIType.ABNORMAL_TEMPERATURE_STATUS) {
    }

    override fun onTemperatureMissed(deviceId: String) {
        invokeIfPresent(deviceId) { _, dev ->
            val device = dev as ThermometerDevice
            // The counter is cleared only by a reading. Misses one to three do nothing, and from
            // the fourth consecutive miss (count 4) each miss notifies measure stopped while
            // status is SAMPLING.
            device.missedCount++
            // compares the count as it was before this miss
            if (device.missedCount > 3 && device.status == Device.Status.SAMPLING) {
                device.notifyOnDeviceMeasureStopped()
            }
        }
    }

    override fun onTemperatureUpdated(temp: TemperatureInfo) {
        invokeIfPresent(temp.sn) { _, dev ->
            val device = dev as ThermometerDevice
            // Live updates get the same handling as cached real readings: the miss counter is
            // reset, rssi and temperature are set, and battery changes are notified.
            device.missedCount = 0
            device.rssi = temp.rssi
            device.updateTemperature(
                    TemperatureReading(temp.rawTemperature,
                            temp.displayTemperature,
                            temp.temperatureStatus
                    )
            )
            if (device.battery != temp.patchBatteryLevel) {
                device.battery = temp.patchBatteryLevel
                device.notifyOnDeviceStatusUpdate()
            }
        }
    }

    override fun phoneBluetoothOff() {
    }

    override fun phoneLocationOff() {
    }

    companion object {
        val tag: String = ThermometerDriver::class.java.simpleName
    }
}
