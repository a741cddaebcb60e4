/*
 * Wraps one partial wake lock so work can keep the CPU running, with at most one hold, each
 * lasting no more than ten minutes.
 */
package com.brirotro.sdk.core3

import android.content.Context
import android.os.PowerManager
import java.lang.ref.WeakReference

class WakeLockController(
    ctx: Context
) : ResourceLock {

    val contextRef: WeakReference<Context> = WeakReference(ctx.applicationContext)
    private val wakeLock: PowerManager.WakeLock
    private val monitor = Object()

    init {
        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "Digistat::Gateway.Lock"
        )
    }

    override fun acquire() {
        // The isHeld check keeps a single outstanding acquire. Nested runWithWakeLock calls
        // therefore share one hold, which the innermost release ends.
        synchronized(monitor) {
            if (!wakeLock.isHeld) wakeLock.acquire(10 * 60 * 1000L /*10 minutes*/)
        }
    }

    override fun release() {
        synchronized(monitor) {
            if (wakeLock.isHeld) wakeLock.release()
        }
    }

    fun runWithWakeLock(
        callback: () -> Unit
    ): Unit {
        try {
            acquire()
            callback()
        } finally {
            release()
        }
    }

}
