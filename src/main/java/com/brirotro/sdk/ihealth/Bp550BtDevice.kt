/*
 * Adapts a monitor reached through the manager's Bp550BTControl to the shared IHealthDevice
 * contract. Only the offline-data fetch and the battery and function-info queries reach the
 * control. Measurement start and stop do nothing, so results arrive only through the stored-data
 * action that IHealthDevice handles.
 */
package com.brirotro.sdk.ihealth

import com.ellelor.communication.control.Bp550BTControl
import com.ellelor.communication.manager.iHealthDevicesManager

class Bp550BtDevice(private val deviceType: String, mac: String, code: Int) :
    IHealthDevice<Bp550BTControl>(mac, code) {
    /**
     * The control is looked up by MAC on every access, and the lookup may return null.
     */
    public override val control: Bp550BTControl?
        get() = iHealthDevicesManager.getInstance().getBp550BTControl(mac)

    override fun fetchOfflineData() {
        // The control is copied to a local so that the null check and the call use the same
        // instance, even though the getter queries the manager again each time.
        val control = control
        if (control != null && status === Status.CONNECTED) {
            control.getOfflineData()
        }
    }

    override fun queryBattery() {
        control?.getBattery()
    }

    override fun queryFunctionInfo() {
        control?.getFunctionInfo()
    }

    override fun getDeviceType() = deviceType
    override fun startMeasurement() {}
    override fun stopMeasurement() {}
    override val version: String = modelName

    companion object {
        const val modelName = "550BT"
        val TAG: String = Bp550BtDevice::class.java.simpleName
    }

}
