package com.dorsaza.app.digistatgateway.preference

import android.content.Context
import com.brirotro.sdk.core3.EventBus
import com.brirotro.sdk.prefs.ListenerPreferenceStore
import com.brirotro.sdk.prefs.ValueListener

/**
 * The app's settings store. Every instance reads and writes the same preferences and shares one
 * set of change listeners, so a listener hears a write made through any instance. The companion
 * caches the gateway's serial, which every message to the server carries.
 */
class PreferenceStore(ctx: Context) : ListenerPreferenceStore(ctx, BUCKET) {

    override fun getListeners(): EventBus<ValueListener> = sharedListeners

    companion object {
        const val BUCKET = "DigistatGateway"

        private val sharedListeners = EventBus<ValueListener>()

        /** The gateway's serial ("DeviceSerial"), cached for the message senders. */
        @JvmStatic
        @Volatile
        var serial: String = ""

        /** The source id of the gateway's own parameters: its serial. */
        @JvmStatic
        fun getDeviceId(): String = serial
    }
}
