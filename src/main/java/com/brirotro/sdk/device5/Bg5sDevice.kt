/*
 * Adapts a BG5S meter to the Device model through the Bg5sControl fetched from
 * iHealthDevicesManager for this MAC. Unlike the BG5, the battery level is not read directly. It
 * arrives in status-info messages, which startMeasure requests before measuring. Errors go to
 * notifyOnDeviceMeasureError and results go to update, while strip and blood-drop actions are
 * ignored.
 */
package com.brirotro.sdk.device5

import com.ellelor.communication.control.Bg5sControl
import com.ellelor.communication.manager.iHealthDevicesManager
import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.brirotro.sdk.log.Logs

class Bg5sDevice : IhealthDevice<Bg5sControl> {
    constructor(deviceType: String, mac: String, rssi: Int) : super(mac, rssi) {
        this.deviceType = deviceType
    }

    override val deviceType: String


    override val version = Bg5sDevice.VERSION

    override fun prepare() {

    }

    override fun readBattery() {}

    override fun handleAction(action: String, msg: String) {
        Logs.debug(TAG, "BG5sDevice.parse $action :: message $msg")
        when (action) {
            "action_strip_in" -> {
                // do nothing
            }

            "action_get_blood" -> {
                // do nothing
            }

            "action_strip_out" -> {
                // do nothing
            }

            "action_error" -> {
                val errorResult = BgParser.parseError(msg)
                notifyOnDeviceMeasureError(errorResult.code, errorResult.message)
            }

            "action_get_status_info" -> {
                // This local info shadows the device's info property only inside this branch; the
                // result branch below still reads info.source from the property.
                val info = BgParser.parseJson(msg)
                if (!info.has("info_battery_level")) return
                val battery = info.getInt("info_battery_level")
                // Notifies only on a change: two status messages that both report 80 give one
                // notification.
                if (this.battery != battery) {
                    this.battery = battery
                    notifyOnDeviceStatusUpdate()
                }
            }

            "action_result" -> {
                val bloodGlucoseResult = BgParser.parseResult(info.source, msg)
                if (bloodGlucoseResult.isNotEmpty()) {

                    update(bloodGlucoseResult)
                }
            }
        }

    }

    override fun startMeasure() {
        getControl()?.run {
            // Status info is requested even when not connected; only the measurement itself waits
            // for CONNECTED.
            getStatusInfo()
            if (status == Device.Status.CONNECTED) {
                startMeasure(1)
            }
        }
    }

    override fun configureUnit() {
        getControl()?.run { setUnit(2) }
    }

    override fun getControl(): Bg5sControl? {
        return iHealthDevicesManager.getInstance().getBg5sControl(mac)
    }

    companion object {
        val TAG: String = Bg5sDevice::class.java.simpleName
        const val VERSION = "S"
    }
}
