package com.dorsaza.app.digistatgateway.wearable.core.measure

import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.brirotro.sdk.log.vvd
import com.brirotro.sdk.device8.vve

/**
 * Observer of a Device's measurement lifecycle. It only logs, except on stop, where it also
 * unregisters itself.
 */
abstract class Measure : vve {

    override fun onDeviceMeasureStarted(device: Device) {
        vvd.vva_4.vvb(TAG, "onDeviceMeasureStarted")
    }

    override fun onDeviceMeasureStopped(device: Device) {
        // Unregistering here means no further callbacks from this device reach this observer until
        // it is added again.
        device.getMeasureObservers().remove(this)
        vvd.vva_4.vvb(TAG, "onDeviceMeasureStopped")
    }

    override fun onDeviceMeasureError(device: Device, errorType: Int, msg: String){
        vvd.vva_4.vvb(TAG, "onDeviceMeasureError")
    }

    companion object {

        private val TAG = Measure::class.java.simpleName
    }

}
