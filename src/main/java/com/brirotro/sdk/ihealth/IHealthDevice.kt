/*
 * Shared base for iHealth monitors. It connects and disconnects through iHealthDevicesManager and
 * turns action strings, delivered by IHealthDriver's callback, into status changes and listener
 * notifications. Subclasses supply the control lookup and the device-specific query and
 * measurement calls. start fetches offline data before starting a live measurement.
 */
package com.brirotro.sdk.ihealth

import com.ellelor.communication.control.DeviceControl
import com.ellelor.communication.manager.iHealthDevicesManager
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.brirotro.sdk.log.Logs

abstract class IHealthDevice<T : DeviceControl>(mac: String, code: Int) :
    Device(mac, code) {
    /**
     * Set by disconnect and cleared by connect. IHealthDriver reads it when a connection
     * completes, and tears the connection down instead of announcing it.
     */
    var isDisconnectRequested = false

    override fun connect() {
        // A connection is attempted only from FOUND or DISCONNECTED, so repeated calls while
        // connecting or connected are ignored.
        if (status !== Status.FOUND && status !== Status.DISCONNECTED) return
        isDisconnectRequested = false
        iHealthDevicesManager.getInstance()
            .connectDevice("", mac, getDeviceType())
    }

    override fun disconnect() {
        isDisconnectRequested = true
        control?.disconnect()
    }

    abstract val control: T?

    abstract fun fetchOfflineData()

    abstract fun getDeviceType(): String

    abstract fun queryBattery()

    abstract fun queryFunctionInfo()

    override fun start() {
        fetchOfflineData()
        startMeasurement()
    }

    override fun stop() {
        stopMeasurement()
    }

    abstract fun startMeasurement()

    abstract fun stopMeasurement()

    fun onConnected() {
        queryBattery()
    }

    fun handleAction(action: String, msg: String) {
        when (action) {
            "zoreing_bp" -> {
                Logs.info(TAG, action)
                // stopMeasurement implementations compare against PREPARING, so from this point
                // they skip interrupting.
                status = Status.PREPARING
            }
            "online_pressure_bp" -> Logs.info(TAG, action)
            "interrupted_bp" -> Logs.info(TAG, action)
            "zoreover_bp" -> {
                Logs.info(TAG, action)
                notifyOnDeviceMeasureStarted()
            }
            "historicaldata_bp" -> if (MeasureParser.isHistory(msg)) {
                // Stored records are parsed using the device model. An empty result reports error
                // 204 instead of a measurement stop.
                val data = MeasureParser.parseHistory(info.model, msg)
                if (!data.isEmpty()) {
                    update(data)
                    notifyOnDeviceMeasureStopped()
                } else {
                    notifyOnDeviceMeasureError(204, "No measure")
                }
            }
            "online_pulsewave_bp" -> Logs.info(TAG, action)
            "online_result_bp" -> {
                Logs.info(TAG, action)
                // Live results are accepted only while SAMPLING. In any other state the message is
                // dropped without any notification.
                if (status !== Status.SAMPLING) {
                    return
                }
                val measure = MeasureParser.parseResult(
                    info.model, msg
                )
                update(measure)
                notifyOnDeviceMeasureStopped()
            }
            "error_bp" -> {
                Logs.warn(TAG, "$action $msg")
                val error = MeasureParser.parseError(msg)
                // An error message that parseError cannot turn into a code and text pair is only
                // logged.
                if (error != null) {
                    notifyOnDeviceMeasureError(error.first, error.second)
                }
            }
            "battery_bp" -> {
                battery = MeasureParser.parseBattery(msg)
                notifyOnDeviceStatusUpdate()
            }
            else -> Logs.debug(TAG, action)
        }
    }

    companion object {
        val TAG: String = IHealthDevice::class.java.simpleName
    }
}
