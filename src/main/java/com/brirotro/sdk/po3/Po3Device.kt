/*
 * Represents one device address and routes its connection and measurement traffic through the
 * per-address control from iHealthDevicesManager. Po3Driver's callback forwards notifications into
 * handleAction, which parses them with DataParser and pushes the results through the inherited
 * update and notify methods. The disconnectedByUser flag is shared with that callback, which
 * checks it when a connection completes.
 */
package com.brirotro.sdk.po3

import com.ellelor.communication.manager.iHealthDevicesManager
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.util5.TimeUtils2

class Po3Device(mac: String, rssi: Int) : Device(mac, rssi) {
    // Set when a disconnect was requested, so a connection completing afterwards is dropped
    var disconnectedByUser: Boolean = false
    companion object {
        val TAG: String = Po3Device::class.java.simpleName
    }

    fun requestBattery() {
        iHealthDevicesManager.getInstance().getPo3Control(mac)?.getBattery()
    }

    fun handleAction(action: String, msg: String) {
        when(action) {
            "ready_measure_po" -> {
                Logs.info(TAG, "device ready to measure")
            }
            "liveData_po" -> {
                // A live reading is dropped unless a measurement was started and at least 1000 ms
                // passed since lastUpdate. For example, with lastUpdate at 5000, a reading at 5600
                // is skipped and one at 6000 passes. lastUpdate is not changed here.
                if (isStarted && (TimeUtils2.getNowMillis() - lastUpdate >= 1000) /* max update <= 1Hz */) {
                    update(DataParser.parseLiveData(info.source, msg))

                }
            }
            "resultData_po" -> {
                // Result data skips both the started check and the rate limit, so it is always
                // passed to update.
                update(DataParser.parseResultData(info.source, msg))
            }
            "battery_po" -> {
                battery = DataParser.parseBattery(msg)
                notifyOnDeviceStatusUpdate()

            }
        }
    }

    override fun connect() {
        // A connection is only attempted from FOUND or DISCONNECTED, so calls made while
        // connecting or connected do nothing. The flag is cleared first so that the connected
        // callback does not drop this new connection.
        if(status == Status.FOUND || status == Status.DISCONNECTED) {
            disconnectedByUser = false
            iHealthDevicesManager.getInstance().connectDevice("", mac, Po3Driver.DEVICE_TYPE)
        }
    }

    override fun disconnect() {
        disconnectedByUser = true
        iHealthDevicesManager.getInstance().getPo3Control(mac)?.disconnect()
    }

    override fun start() {
        // The status becomes PREPARING before the lookup. If no control exists for mac, the device
        // is reported disconnected instead of starting a measurement.
        status = Status.PREPARING
        iHealthDevicesManager.getInstance().getPo3Control(mac)?.let {
            it.startMeasure()
        } ?: notifyOnDeviceDisconnected()
    }

    override fun stop() {
        // The stop notification goes out before the disconnect request, so listeners learn the
        // measurement ended first.
        notifyOnDeviceMeasureStopped()
        disconnect()
    }


}
