/*
 * Wraps one thermometer patch as a Device driven by a shared VDIBleThermometerL reader. connect
 * and disconnect add and remove the serial in the reader's list, while start and stop switch the
 * reader's temperature updates on and off. Readings come in through updateTemperature and are
 * forwarded as a body temperature parameter.
 */
package com.brirotro.sdk.driver

import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.parameter.BodyTempParameter
import com.brirotro.vdireaderimpl.VDIBleThermometerL

class ThermometerDevice(private val reader: VDIBleThermometerL, id: String, mac: String, signal: Int) : Device(mac, signal) {

    companion object {
        val tag: String = ThermometerDevice::class.java.simpleName
    }

    var missedCount = 0

    init {
        try {
            // Slashes become dots, so an id "A/B" gives serial "A.B", which is the value connect
            // and disconnect pass to the reader.
            serial = id.replace("/", ".")
        } catch (e: Exception) {
            Logs.error(tag, e, "cannot read serial")
        }
    }

    /**
     * 1000 ms times 90, which is 90 seconds.
     */
    override var maxConnectionTime: Long = 1000L * 90

    fun updateTemperature(temp: TemperatureReading) {
        update(listOf(BodyTempParameter(temp.temperature, info.name)))
    }

    override fun connect() {
        notifyOnDeviceConnecting()
        reader.addPDList(serial)
        notifyOnDeviceConnected()
    }

    override fun disconnect() {
        // Stopping first sends measure-stopped before the serial leaves the reader's list and
        // disconnected is reported.
        stop()
        reader.removePDList(serial)
        notifyOnDeviceDisconnected()
        Logs.info(tag, "VV200 [$serial] disconnected")
    }

    override fun start() {
        status = Status.PREPARING
        reader.startTemperatureUpdate()
    }

    override fun stop() {
        reader.stopTemperatureUpdate()
        notifyOnDeviceMeasureStopped()
    }
}
