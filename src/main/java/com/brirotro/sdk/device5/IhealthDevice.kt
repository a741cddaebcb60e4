package com.brirotro.sdk.device5

import com.ellelor.communication.control.DeviceControl
import com.ellelor.communication.manager.iHealthDevicesManager
import com.dorsaza.app.digistatgateway.wearable.core.device.Device

/**
 * Base class for iHealth devices that are driven through the iHealthDevicesManager.
 */
abstract class IhealthDevice<T : DeviceControl>(mac: String, rssi: Int) : Device(mac, rssi) {

    abstract fun readBattery()

    abstract fun prepare()

    abstract val deviceType: String

    abstract fun getControl(): T?

    // set once a disconnect has been requested
    var disconnected = false

    /**
     * Handles an action reported by the iHealth SDK for this device.
     */
    abstract fun handleAction(action: String, message: String)

    /**
     * Configures the device before measuring starts.
     */
    abstract fun configureUnit()

    /**
     * Connects the device by its device type and MAC address.
     */
    override fun connect() {
        // Connecting is only started from FOUND or DISCONNECTED. Calls in any other status are
        // ignored, so a repeated call does not issue a second connect.
        if (status != Device.Status.FOUND && status != Device.Status.DISCONNECTED) return
        // Cleared before connecting so the new session is not seen as one with a pending
        // disconnect request.
        disconnected = false
        iHealthDevicesManager.getInstance().connectDevice("", mac, deviceType)
    }

    /**
     * Disconnects the device through its control.
     */
    override fun disconnect() {
        // Set before the control call, so it is recorded even when no control exists.
        disconnected = true
        getControl()?.disconnect()
    }

    /**
     * Starts to measure.
     */
    abstract fun startMeasure()

    override fun start() {
        // Order: units are set, then preparation, then measuring.
        configureUnit()
        prepare()
        startMeasure()
    }

    fun refresh() {
        readBattery()
    }

    override fun stop() {

    }

    companion object{
        val TAG: String = IhealthDevice::class.java.simpleName
    }

}
