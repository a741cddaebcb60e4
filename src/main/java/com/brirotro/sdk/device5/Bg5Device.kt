/*
 * Adapts a BG5 meter to the gateway's Device model. Commands go through the Bg5Control that
 * iHealthDevicesManager holds for this MAC, looked up again on each call. Action strings reported
 * by the SDK arrive in handleAction, where BgParser turns measurement results into update calls
 * and battery messages into a status notification.
 */
package com.brirotro.sdk.device5

import com.ellelor.communication.control.Bg5Control
import com.ellelor.communication.manager.iHealthDevicesManager
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.brirotro.sdk.log.Logs

/**
 * deviceType is kept as given because the base class connect passes it to
 * iHealthDevicesManager.connectDevice.
 */
class Bg5Device constructor(override val deviceType: String, mac: String, rssi: Int) : IhealthDevice<Bg5Control>(mac, rssi) {

    override fun prepare() {
    }

    override fun readBattery() {
        getControl()?.battery
    }

    override fun handleAction(action: String, message: String) {
        Logs.debug(TAG, "BG5Device.parse $action :: message $message")
        when (action) {
            "action_measurement_result" -> {
                // Result and context messages return early and do not trigger a status update; a
                // result's glycemia reaches the listeners as a measure.
                val bloodGlucoseResult = BgParser.parseResult(info.source, message)
                if (bloodGlucoseResult.isNotEmpty()) {
                    update(bloodGlucoseResult)
                }
                return
            }

            "action_measurement_context" -> {
                BgParser.parseContext(info.source, message)
                return
            }

            "action_battery" -> {
                battery = BgParser.parseBattery(message)
                // Only this branch notifies a status change, and it does so on every battery
                // message, even when the level is unchanged.
                notifyOnDeviceStatusUpdate()
            }
        }
    }

    override fun startMeasure() {
        getControl()?.let {
            if (status == Device.Status.CONNECTED) {
                it.startMeasure(1)
            }
        }
    }

    override fun configureUnit() {}

    override fun getControl(): Bg5Control? {
        return iHealthDevicesManager.getInstance().getBg5Control(mac)
    }

    companion object {
        val TAG: String = Bg5Device::class.java.simpleName
    }
}
