package com.dorsaza.app.digistatgateway.common

import android.os.Handler
import android.os.Looper

/**
 * A one-shot timer on the main looper: once invoked, the callback runs after delayMillis unless
 * cancel() is called first.
 */
class DelayedCall(private val delayMillis: Long, private val callback: () -> Unit) {

    private val handler = Handler(Looper.getMainLooper())

    private val fire = Runnable { callback() }

    /** Starts the timer; a pending one is restarted. */
    operator fun invoke() {
        handler.removeCallbacks(fire)
        handler.postDelayed(fire, delayMillis)
    }

    fun cancel() {
        handler.removeCallbacks(fire)
    }
}
