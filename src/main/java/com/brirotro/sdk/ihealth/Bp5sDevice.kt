/*
 * Adapts a BP5S monitor's Bp5sControl to IHealthDevice. Measurement is started and interrupted
 * live through the control, and battery and function info are queried. Offline data is never
 * fetched, and the reported version is the fixed modelName constant.
 */
package com.brirotro.sdk.ihealth

import com.ellelor.communication.control.Bp5sControl
import com.ellelor.communication.manager.iHealthDevicesManager

class Bp5sDevice(private val deviceType: String, mac: String, code: Int) :
    IHealthDevice<Bp5sControl>(mac, code) {
    public override val control: Bp5sControl?
        get() = iHealthDevicesManager.getInstance().getBp5sControl(mac)

    override fun fetchOfflineData() {}
    override fun queryBattery() {
        control?.getBattery()
    }

    override fun queryFunctionInfo() {
        control?.getFunctionInfo()
    }

    override fun getDeviceType() = deviceType
    override val version: String = modelName

    override fun startMeasurement() {
        val control = control
        if (control != null) {
            // Starting is allowed only from CONNECTED. In any other state, including PREPARING set
            // by the zeroing action, the call is silently skipped.
            if (status === Status.CONNECTED) {
                control.startMeasure()
            }
        }
    }

    override fun stopMeasurement() {
        val control = control
        if (control != null) {
            if (status < Status.PREPARING) {
                control.interruptMeasure()
            }
        }
    }

    companion object {
        const val modelName = "S"
        val TAG: String = Bp5sDevice::class.java.simpleName
    }
}
