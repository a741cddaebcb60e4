package com.dorsaza.app.digistatgateway.common

import android.os.Handler
import android.os.Looper

/**
 * A periodic timer on the main looper: once invoked, the callback runs every periodMillis for as
 * long as it returns true, or until cancel() is called.
 */
class RepeatingCall(private val periodMillis: Long, private val callback: () -> Boolean) {

    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            val again = try {
                callback()
            } catch (e: Exception) {
                true
            }
            if (again && running) {
                handler.postDelayed(this, periodMillis)
            } else {
                running = false
            }
        }
    }

    /** Starts the timer; the first run comes after one period. A running timer is restarted. */
    operator fun invoke() {
        handler.removeCallbacks(tick)
        running = true
        handler.postDelayed(tick, periodMillis)
    }

    fun cancel() {
        running = false
        handler.removeCallbacks(tick)
    }

    fun isRunning(): Boolean = running
}
