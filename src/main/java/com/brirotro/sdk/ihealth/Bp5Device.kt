/*
 * Adapts a BP5 monitor's Bp5Control to IHealthDevice, with measurement driven live. Start and stop
 * map to the control's measure and interrupt calls, and battery is queried. Offline data and
 * function info are no-ops.
 */
package com.brirotro.sdk.ihealth

import com.ellelor.communication.control.Bp5Control
import com.ellelor.communication.manager.iHealthDevicesManager

class Bp5Device(private val deviceType: String, mac: String, code: Int) :
    IHealthDevice<Bp5Control>(mac, code) {
    public override val control: Bp5Control?
        get() = iHealthDevicesManager.getInstance().getBp5Control(mac)

    override fun fetchOfflineData() {}
    override fun queryBattery() {
        control?.getBattery()
    }

    override fun queryFunctionInfo() {}
    override fun getDeviceType() = deviceType
    override fun startMeasurement() {
        val control = control
        if (control != null) {
            if (status === Status.CONNECTED) {
                control.startMeasure()
            }
        }
    }

    override fun stopMeasurement() {
        val control = control
        if (control != null) {
            // The interrupt is sent only in states ordered before PREPARING. Once the zeroing
            // action has set PREPARING, or any later state, nothing is sent.
            if (status < Status.PREPARING) {
                control.interruptMeasure()
            }
        }
    }

    companion object {
        val TAG: String = Bp5Device::class.java.simpleName
    }
}
