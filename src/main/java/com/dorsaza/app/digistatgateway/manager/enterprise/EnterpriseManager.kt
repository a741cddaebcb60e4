/*
 * Mirrors the app restrictions that an administrator pushes through Android's RestrictionsManager
 * into PreferenceStore, and tells subscribers which group of settings changed. start() reads the
 * current restrictions once and then registers a receiver, and every later broadcast re-runs
 * applyRestrictions with reporting enabled. Each changed value is written to preferences before
 * its event is dispatched. On the notify path, a KeyedAppState is built for each change and the
 * batch is sent through KeyedAppStatesReporter, so the management console can see what was
 * applied.
 */
package com.dorsaza.app.digistatgateway.manager.enterprise

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.RestrictionsManager
import android.os.Bundle
import androidx.enterprise.feedback.KeyedAppState
import androidx.enterprise.feedback.KeyedAppStatesReporter
import com.dorsaza.app.digistatgateway.R
import com.dorsaza.app.digistatgateway.preference.PreferenceStore
import com.brirotro.sdk.core3.EventBus
import com.brirotro.sdk.battery.ManagerLifecycle
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.event.EventListener
import com.brirotro.sdk.util5.EqualityWeakReference

/**
 * Must be started before any method that touches restrictionsMgr or appStatesReporter, since both
 * are lateinit and are only assigned in start().
 */
class EnterpriseManager(ctx: Context) : ManagerLifecycle {

    companion object {

        /**
         * Event names, used both as registry keys for addListener and as the string passed to
         * EventListener.onEvent.
         */
        const val CONNECTION_CHANGE = "ConnectionChange"
        const val TRACKING_CHANGE = "TrackingChange"
        const val EMERGENCY_NUMBER_CHANGE = "EmergencyNumberChange"

        /**
         * Keys read from the restrictions Bundle. The preference keys they map to differ: HOST is
         * stored as "ServerHost", PORT as "ServerPort" and TRACK_LOCATION as "LocationTracker".
         */
        const val EMERGENCY_NUMBER = "EmergencyNumber"
        const val HOST = "Host"
        const val PORT = "Port"
        const val TRACK_LOCATION = "TrackLocation"
    }

    val context: Context = ctx
    val preferences: PreferenceStore = PreferenceStore(ctx)

    /**
     * Reading this before start() throws UninitializedPropertyAccessException.
     */
    lateinit var restrictionsMgr: RestrictionsManager
    private lateinit var appStatesReporter: KeyedAppStatesReporter

    /**
     * Reused across broadcasts. It is cleared at the start of each notifying apply, so a report
     * carries only the changes from that one broadcast.
     */
    private val pendingStates = arrayListOf<KeyedAppState>()

    private val restrictionsFilter = IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED)

    /**
     * Runs on every restrictions-changed broadcast and re-applies the full restriction set with
     * notify on, so feedback states are sent for whatever differs from the stored preferences.
     */
    private val restrictionsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            applyRestrictions(
                restrictionsMgr.applicationRestrictions,
                true
            )
        }

    }

    /**
     * Holds listeners per event name, plus "*" for all events. The dispatch loops below read its
     * lists of weak references directly.
     */
    private val listenerRegistry = EventBus<EventListener>()

    /**
     * Compares each known key with the stored preference and writes only values that differ. Keys
     * absent from the bundle leave their preference untouched. When notify is false (the first
     * call from start()), preferences and listeners are still updated, but no feedback is built or
     * sent.
     */
    private fun applyRestrictions(bundle: Bundle, notify: Boolean = false) {
        // An empty bundle means no restrictions are set. The method switches enterprise mode off
        // and returns before any preference or listener is touched.
        if (bundle.isEmpty) {
            preferences.writeBool("EnterpriseMode", false)
            return
        }
        preferences.writeBool("EnterpriseMode", true)
        // Clearing happens only when notify is true. States are only added under notify, so the
        // list stays unused otherwise.
        if (notify) pendingStates.clear()
        if (bundle.containsKey(EMERGENCY_NUMBER)) {
            // Bundle.getString with a default returns "" if the mapped value is null, so a null
            // number is stored and compared as "".
            val emergencyNumber = bundle.getString(EMERGENCY_NUMBER, "")
            if (emergencyNumber != preferences.readString("EmergencyNumber", "")) {
                if (notify) {
                    val severity = KeyedAppState.SEVERITY_INFO

                    // An empty number picks the "off" message and any other value picks "on". The
                    // number itself goes into the state's data.
                    val message = if (emergencyNumber.isNullOrEmpty()) context.getString(R.string.enterprise_emergency_number_off) else context.getString(R.string.enterprise_emergency_number_on)

                    val state = KeyedAppState.builder().apply {
                        setKey("EmergencyNumber")
                        setSeverity(severity)
                        setMessage(message)
                        setData(emergencyNumber)
                    }.build()

                    pendingStates.add(state)

                }
                preferences.writeString("EmergencyNumber", emergencyNumber!!)
                // Listeners under the specific event key are called before the "*" subscribers.
                listenerRegistry.listeners[EMERGENCY_NUMBER_CHANGE]?.let {
                    // References whose listener has been collected are gathered here and removed
                    // after the loop, so the list is not modified while it is being iterated.
                    val garbage = arrayListOf<EqualityWeakReference<EventListener>>()
                    for (listener in it) {
                        val l = listener.get()
                        if (l == null) {
                            garbage.add(listener)
                        } else {
                            // Each listener is wrapped on its own, so one failing listener is
                            // logged and skipped without stopping the others or the rest of
                            // applyRestrictions.
                            try {
                                l.onEvent(EMERGENCY_NUMBER_CHANGE)
                            } catch (ex: Exception) {
                                Logs.error(EventBus.TAG, ex, "error while dispatching event")
                            }
                        }
                    }
                    it.removeAll(garbage)
                }

                // "*" subscribers receive every event
                listenerRegistry.listeners["*"]?.let {
                    val garbage = arrayListOf<EqualityWeakReference<EventListener>>()
                    for (listener in it) {
                        val l = listener.get()
                        if (l == null) {
                            garbage.add(listener)
                        } else {
                            try {
                                l.onEvent(EMERGENCY_NUMBER_CHANGE)
                            } catch (ex: Exception) {
                                Logs.error(EventBus.TAG, ex, "error while dispatching event")
                            }
                        }
                    }
                    it.removeAll(garbage)
                }
            }
        }

        // The validity flags start true and can turn false only for a key that actually changed.
        // An unchanged host therefore always reports as valid.
        var connectionChanged = false
        var hostValid = true
        var portValid = true
        if (bundle.containsKey(HOST)) {
            val host = bundle.getString(HOST, "")
            if (host != preferences.readString("ServerHost", "")) {
                preferences.writeString("ServerHost", host!!)
                connectionChanged = true
                // An empty host string still counts as a change and is stored, but it is flagged
                // for an ERROR state.
                hostValid = host.isNotEmpty()
            }
        }

        if (bundle.containsKey(PORT)) {
            val port = bundle.getInt(PORT, -1)
            // Both sides default to -1, so a missing stored port and a bundle value of -1 count as
            // equal, and no change is recorded.
            if (port != preferences.readInt("ServerPort", -1)) {
                preferences.writeInt("ServerPort", port)
                connectionChanged = true
                portValid = port > 0
            }
        }

        // A single CONNECTION_CHANGE event covers host, port, or both changing.
        if (connectionChanged) {
            listenerRegistry.listeners[CONNECTION_CHANGE]?.let {
                val garbage = arrayListOf<EqualityWeakReference<EventListener>>()
                for (listener in it) {
                    val l = listener.get()
                    if (l == null) {
                        garbage.add(listener)
                    } else {
                        try {
                            l.onEvent(CONNECTION_CHANGE)
                        } catch (ex: Exception) {
                            Logs.error(EventBus.TAG, ex, "error while dispatching event")
                        }
                    }
                }
                it.removeAll(garbage)
            }

            listenerRegistry.listeners["*"]?.let {
                val garbage = arrayListOf<EqualityWeakReference<EventListener>>()
                for (listener in it) {
                    val l = listener.get()
                    if (l == null) {
                        garbage.add(listener)
                    } else {
                        try {
                            l.onEvent(CONNECTION_CHANGE)
                        } catch (ex: Exception) {
                            Logs.error(EventBus.TAG, ex, "error while dispatching event")
                        }
                    }
                }
                it.removeAll(garbage)
            }

            // Both HOST and PORT states are added whenever either one changed. Example: host
            // unchanged and port changed to 0 gives hostValid true and portValid false, so HOST is
            // reported as INFO with the bundle's host and PORT as ERROR with data "0".
            if (notify) {
                if (hostValid) {
                    pendingStates.add(
                            KeyedAppState.builder()
                                    .setKey(HOST)
                                    .setSeverity(KeyedAppState.SEVERITY_INFO)
                                    .setMessage(context.getString(R.string.enterprise_connection_host_set))
                                    .setData(bundle.getString(HOST, ""))
                                    .build()
                    )
                } else {
                    pendingStates.add(
                            KeyedAppState.builder()
                                    .setKey(HOST)
                                    .setSeverity(KeyedAppState.SEVERITY_ERROR)
                                    .setMessage(context.getString(R.string.enterprise_connection_host_error))
                                    .setData(bundle.getString(HOST, ""))
                                    .build()
                    )
                }

                if (portValid) {
                    pendingStates.add(
                            KeyedAppState.builder()
                                    .setKey(PORT)
                                    .setSeverity(KeyedAppState.SEVERITY_INFO)
                                    .setMessage(context.getString(R.string.enterprise_connection_port_set))
                                    .setData(bundle.getInt(PORT, -1).toString())
                                    .build()
                    )

                } else {
                    pendingStates.add(
                            KeyedAppState.builder()
                                    .setKey(PORT)
                                    .setSeverity(KeyedAppState.SEVERITY_ERROR)
                                    .setMessage(context.getString(R.string.enterprise_connection_port_error))
                                    .setData(bundle.getInt(PORT, -1).toString())
                                    .build()
                    )
                }
            }
        }

        // getBoolean defaults to false, and the stored flag also defaults to false, so a first
        // value of false is not seen as a change.
        if (bundle.containsKey(TRACK_LOCATION)) {
            val useTracker = bundle.getBoolean(TRACK_LOCATION, false)
            if (useTracker != preferences.readBool("LocationTracker", false)) {

                if (notify) {
                    val severity = KeyedAppState.SEVERITY_INFO

                    val message = if (useTracker) context.getString(R.string.enterprise_track_location_on) else context.getString(R.string.enterprise_track_location_off)

                    val state = KeyedAppState.builder().apply {
                        setKey("TrackLocation")
                        setSeverity(severity)
                        setMessage(message)
                        setData(useTracker.toString())
                    }.build()

                    pendingStates.add(state)

                }
                preferences.writeBool("LocationTracker", useTracker)
                listenerRegistry.listeners[TRACKING_CHANGE]?.let {
                    val garbage = arrayListOf<EqualityWeakReference<EventListener>>()
                    for (listener in it) {
                        val l = listener.get()
                        if (l == null) {
                            garbage.add(listener)
                        } else {
                            try {
                                l.onEvent(TRACKING_CHANGE)
                            } catch (ex: Exception) {
                                Logs.error(EventBus.TAG, ex, "error while dispatching event")
                            }
                        }
                    }
                    it.removeAll(garbage)
                }

                listenerRegistry.listeners["*"]?.let {
                    val garbage = arrayListOf<EqualityWeakReference<EventListener>>()
                    for (listener in it) {
                        val l = listener.get()
                        if (l == null) {
                            garbage.add(listener)
                        } else {
                            try {
                                l.onEvent(TRACKING_CHANGE)
                            } catch (ex: Exception) {
                                Logs.error(EventBus.TAG, ex, "error while dispatching event")
                            }
                        }
                    }
                    it.removeAll(garbage)
                }
            }
        }
        // One batch is sent per broadcast, and only when something changed. The initial apply in
        // start() never reports.
        if (notify && pendingStates.isNotEmpty()) {
            appStatesReporter.setStatesImmediate(pendingStates)
        }
    }

    /**
     * Use one of the event names above as the key, or "*" to receive every event.
     */
    fun addListener(key: String, listener: EventListener) {
        listenerRegistry.subscribe(key, listener)
    }

    fun removeListener(key: String, listener: EventListener) {
        listenerRegistry.unsubscribe(key, listener)
    }

    override fun start() {
        // The reporter and restrictionsMgr are assigned before anything reads them. Both the
        // initial apply and the receiver depend on restrictionsMgr.
        appStatesReporter = KeyedAppStatesReporter.create(this.context)

        restrictionsMgr = context.getSystemService(Context.RESTRICTIONS_SERVICE) as RestrictionsManager

        // Applies the current restrictions without reporting, so the app starts out in line with
        // the policy already in place.
        applyRestrictions(restrictionsMgr.applicationRestrictions)

        // Registered after the initial apply. Changes that arrive from here on go through the
        // receiver with notify set to true.
        context.registerReceiver(restrictionsReceiver, restrictionsFilter, Context.RECEIVER_NOT_EXPORTED)
    }

    /**
     * unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
     * release() must follow a single start().
     */
    override fun release() {
        context.unregisterReceiver(restrictionsReceiver)
    }

}
