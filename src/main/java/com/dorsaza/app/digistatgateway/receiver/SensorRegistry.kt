package com.dorsaza.app.digistatgateway.receiver

import com.brirotro.sdk.broadcast.DeviceState
import com.brirotro.sdk.broadcast.StateListener
import com.brirotro.sdk.log.Logs
import com.dorsaza.app.digistatgateway.common.ObserverSet

/**
 * Hands each reading of the gateway's own battery to every attached listener; a failing listener
 * does not keep the reading from the others.
 */
class SensorRegistry : ObserverSet<StateListener>(), StateListener {

    override fun onState(state: DeviceState) {
        for (listener in observers()) {
            try {
                listener.onState(state)
            } catch (e: Exception) {
                Logs.error(TAG, e, "error while dispatching event")
            }
        }
    }
}
