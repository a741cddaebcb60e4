/*
 * Base listener for device measurement events that only logs each event. On stop it also removes
 * itself from the device's measure observers. startType is stored for subclasses and callers, not
 * read here.
 */
package com.dorsaza.app.digistatgateway.wearable.core.measure

import com.dorsaza.app.digistatgateway.wearable.core.device.Device
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.device8.DeviceMeasureListener

abstract class Measure(val startType: Int = 0) : DeviceMeasureListener {

    override fun onDeviceMeasureStarted(device: Device) {
        Logs.debug(TAG, "onDeviceMeasureStarted")
    }

    override fun onDeviceMeasure(device: Device) {}

    override fun onDeviceMeasureStopped(device: Device) {
        // Subclasses overriding this method must call super, or the listener stays registered with
        // the device after the measurement stops.
        device.getMeasureObservers().remove(this)
        Logs.debug(TAG, "onDeviceMeasureStopped")
    }

    override fun onDeviceMeasureError(device: Device, errorType: Int, msg: String){
        Logs.debug(TAG, "onDeviceMeasureError")
    }

    companion object {

        private val TAG = Measure::class.java.simpleName
    }

}
