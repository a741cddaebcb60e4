package com.dorsaza.app.digistatgateway.dialer

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.telecom.Call
import android.telecom.InCallService
import com.dorsaza.app.digistatgateway.R
import com.brirotro.sdk.call.CallObserver
import com.brirotro.sdk.core3.WeakObserverSet
import com.brirotro.sdk.log.Logs
import com.brirotro.sdk.message2.MessageBus
import com.brirotro.sdk.notification.MissedCallNotification
import com.brirotro.sdk.notification.OngoingCallNotification
import com.brirotro.sdk.util5.EqualityWeakReference
import com.brirotro.sdk.util5.TimeUtils2

/**
 * Service that tracks the active call of the dialer/PSTN
 *
 * Notes:
 *      - To make a call: call [placeCall]
 *      - To observe call events: add a [CallObserver] to [CallService.listeners]
 *      - To open a call activity: call [CallService.openActiveCall]
 *
 * Basic implementation requirements:
 *      - Requires [InCallService] running, which is handled
 *      - Requires permission to phone or a active default dialer
 */
class CallService : InCallService() {

    /**
     * Set while the [currentCall] is on hold.
     */
    var onHold = false

    /**
     * Callback which receives events from the active call
     */
    val callback: Call.Callback = object : Call.Callback() {

        /**
         * Called when the state of this [Call] has changed.
         *
         * @see Call.STATE_HOLDING
         * @see Call.STATE_ACTIVE
         * @see Call.STATE_DISCONNECTED
         *
         * @param call The [Call] invoking this method.
         * @param state The new state of the [Call].
         */
        override fun onStateChanged(call: Call, state: Int) {
            // Every callback updates the last known state, even states this method otherwise
            // ignores.
            lastCallState = state
            when (state) {
                Call.STATE_HOLDING -> {
                    onHold = true
                }
                Call.STATE_ACTIVE -> {
                    // An answered call resets the count, so calls that rang before the answer are
                    // never reported as missed.
                    callCounter = 0
                    // Resuming from hold keeps the original start time and does not repeat
                    // onCallActive, so observers see only the first activation.
                    if (onHold) {
                        onHold = false
                        // started from hold state
                        // duration already set.
                    } else {
                        callStartTime = TimeUtils2.getNowMillis()
                        // notify live observers and drop collected references
                        val observers = listeners
                        // Cleared references are gathered here and removed after the loop, so the
                        // collection is not changed while it is being iterated.
                        val released = ArrayList<EqualityWeakReference<CallObserver>>()
                        for (reference in observers.observers) {
                            try {
                                val observer = reference.get()
                                if (observer != null) {
                                    observer.onCallActive()
                                    continue
                                }
                                released.add(reference)
                            } catch (e: Exception) {
                                Logs.error(WeakObserverSet.TAG, e, "error while dispatching event")
                            }
                        }
                        observers.observers.removeAll(released)
                    }
                    MessageBus.push(
                        OngoingCallNotification(
                            getString(R.string.call_in_progress),
                            getString(R.string.click_to_resume)
                        )
                    )
                    // An answered call makes any pending missed-call notice stale.
                    MessageBus.removeById(MissedCallNotification.id)
                }

                Call.STATE_DISCONNECTED -> {
                    MessageBus.removeById(OngoingCallNotification.id)
                    // callCounter is above zero only if no call became active since the last one
                    // was added. For example, two calls that ring out unanswered give a count of
                    // 2, which selects the plural title.
                    if (callCounter > 0) {
                        val missedCallsTitle = if (callCounter == 1) {
                            getString(R.string.missed_call)
                        } else {
                            getString(R.string.missed_calls, callCounter)
                        }
                        // The old notice is removed first, so only one missed-call notice shows,
                        // with the running count.
                        MessageBus.removeById(MissedCallNotification.id)
                        MessageBus.push(
                            MissedCallNotification(
                                missedCallsTitle,
                                TimeUtils2.formatDateTime(TimeUtils2.getNowMillis())
                            )
                        )
                    }
                    callStartTime = null
                    // This unregisters the callback and releases the wake locks before observers
                    // are told. By the time onCallEnd runs, hasActiveCall() is false. When the
                    // system later calls onCallRemoved for the same call, it finds no match and
                    // does nothing.
                    onCallRemoved(call)
                    // notify live observers and drop collected references
                    val observers = listeners
                    val released = ArrayList<EqualityWeakReference<CallObserver>>()
                    for (reference in observers.observers) {
                        try {
                            val observer = reference.get()
                            if (observer != null) {
                                observer.onCallEnd()
                                continue
                            }
                            released.add(reference)
                        } catch (e: Exception) {
                            Logs.error(WeakObserverSet.TAG, e, "error while dispatching event")
                        }
                    }
                    observers.observers.removeAll(released)
                }
            }
        }

    }


    override fun onCallAdded(call: Call) {
        // Only one call is tracked at a time. callCounter counts only calls that were accepted for
        // tracking.
        if (currentCall == null) {
            callCounter++
            currentCall = call
            call.registerCallback(callback)
            // start a call activity to cover the dialer
            startCallActivity(this, call)
            if (isIncoming()) {
                MessageBus.push(
                    OngoingCallNotification(
                        getString(R.string.call_status_ringing), getString(R.string.click_to_resume)
                    )
                )
            } else {
                MessageBus.push(
                    OngoingCallNotification(
                        "${getString(R.string.call_status_incoming)}\u2026",
                        getString(R.string.click_to_resume)
                    )
                )
            }
            // Both locks are reference counted, so the isHeld checks keep each count at one, which
            // matches the single release in onCallRemoved. 60 * 60 * 1000 = 3,600,000 ms, so a
            // lock also drops by itself after an hour.
            if (!obtainCpuWakeLock(applicationContext).isHeld) {
                obtainCpuWakeLock(applicationContext).acquire(60 * 60 * 1000L /*1 hour*/)
            }
            if (!obtainProximityWakeLock(applicationContext).isHeld) {
                obtainProximityWakeLock(applicationContext).acquire(60 * 60 * 1000L /*1 hour*/)
            }
        } else {
            // terminate second incoming call
            // if a call arrives during another call
            call.reject(false, "")
        }
    }

    override fun onCallRemoved(call: Call) {
        // This runs both from the system and from the DISCONNECTED branch. The check makes the
        // second call a no-op.
        if (call == currentCall) {
            currentCall?.unregisterCallback(callback)
            currentCall = null
            incomingCall = false
            onHold = false
            // The isHeld check skips release when the one-hour timeout has already freed the lock.
            if (obtainCpuWakeLock(applicationContext).isHeld) {
                obtainCpuWakeLock(applicationContext).release()
            }
            if (obtainProximityWakeLock(applicationContext).isHeld) {
                obtainProximityWakeLock(applicationContext).release()
            }
        }
    }

    companion object {

        val TAG: String = CallService::class.java.simpleName


        // region declarations

        /**
         * The currently tracked call.
         * Null if none is tracked.
         */
        @Volatile
        var currentCall: Call? = null

        /**
         * When the [currentCall] was established.
         * Null if no call is active
         */
        @Volatile
        var callStartTime: Long? = null

        /**
         * How many calls have been added since a call last became active,
         * used for the missed call notification.
         */
        @Volatile
        var callCounter: Int = 0

        /**
         * Set when a call is placed from this app, used as the call direction
         * where the call details do not provide one.
         */
        private var incomingCall = false

        /**
         * Keeps the screen in an appropriate state when a call is available,
         * ie ringing, active, holding etc
         * Requires acquire and then release when no longer needed.
         */
        @Volatile
        private var proximityWakeLock: PowerManager.WakeLock? = null

        /**
         * Keeps the device in an appropriate state when a call is available,
         * ie ringing, active, holding etc
         * Requires acquire and then release when no longer needed.
         */
        @Volatile
        private var cpuWakeLock: PowerManager.WakeLock? = null

        /**
         * The last known call state
         */
        @Volatile
        var lastCallState = Call.STATE_DISCONNECTED

        /**
         * Information on the phone number of the current call
         */
        @Volatile
        var callerNumber: String = ""

        /**
         * Collection of received events
         */
        @Volatile
        var listeners = WeakObserverSet<CallObserver>()

        // endregion


        // region status checks

        fun hasActiveCall(): Boolean {
            return currentCall != null
        }

        /**
         * True when the [currentCall] has the outgoing direction,
         * or was placed from this app on older devices
         */
        fun isIncoming(): Boolean {
            // Call.Details.callDirection exists only from API 29. Older devices, and the case with
            // no tracked call, fall back to the flag.
            if (Build.VERSION.SDK_INT >= 29) {
                val call = currentCall
                if (call != null) {
                    return call.details.callDirection == Call.Details.DIRECTION_OUTGOING
                }
            }
            return incomingCall
        }

        // endregion

        /**
         * Obtain a wake lock if needed, if absent, construct one
         */
        @SuppressLint("WrongConstant")
        @Synchronized
        private fun obtainCpuWakeLock(context: Context): PowerManager.WakeLock {
            if (cpuWakeLock == null) {
                cpuWakeLock =
                    (context.applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager).run {
                        this.newWakeLock(
                            PowerManager.FULL_WAKE_LOCK
                                    or PowerManager.ACQUIRE_CAUSES_WAKEUP
                                    or PowerManager.ON_AFTER_RELEASE,
                            "DigistatCall:Lock"
                        )
                    }
                cpuWakeLock?.setReferenceCounted(true)
            }
            return cpuWakeLock!!
        }

        /**
         * Obtain a wake lock if needed, if absent, construct one
         */
        @SuppressLint("WrongConstant")
        @Synchronized
        private fun obtainProximityWakeLock(context: Context): PowerManager.WakeLock {
            if (proximityWakeLock == null) {
                proximityWakeLock = (context.applicationContext.getSystemService(
                    Context.POWER_SERVICE
                ) as PowerManager).newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "DigistatCall:ProximityLock"
                )
                proximityWakeLock?.setReferenceCounted(true)
            }
            return proximityWakeLock!!
        }

        /**
         * Start an activity that draws over the [currentCall],
         */
        fun startCallActivity(context: Context, call: Call) {
            // NEW_TASK is required because this is also started from the service context, not an
            // Activity.
            val i = Intent(context, CallActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .setData(call.details.handle)
            context.startActivity(i)
        }

        /**
         * Open a new activity for this call
         */
        fun openActiveCall(context: Context) {
            if (currentCall == null) {
                return
            }
            currentCall?.let { call ->
                if (DefaultDialer.isDefaultDialer(context)) {
                    startCallActivity(context, call)
                }
            }
        }

        /**
         * Place a new call
         */
        fun placeCall(context: Context, phoneNumber: String) {
            // While a call is tracked, no second call is placed; the existing call screen is
            // brought up instead.
            if (currentCall != null) {
                // open the call service activity
                currentCall?.let { call ->
                    if (DefaultDialer.isDefaultDialer(context)) {
                        startCallActivity(context, call)
                    }
                }
                return
            }
            callerNumber = phoneNumber
            DefaultDialer.callNumber(context, phoneNumber)
            // This flag is set even when callNumber dialed nothing because CALL_PHONE was not
            // granted.
            incomingCall = true
        }
    } // companion

}
