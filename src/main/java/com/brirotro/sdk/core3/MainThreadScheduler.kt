/*
 * Runs callbacks on the Android main looper, either at once or after a delay in milliseconds. Any
 * exception a callback throws is logged instead of reaching the looper.
 */
package com.brirotro.sdk.core3

import android.os.Handler
import android.os.Looper
import com.brirotro.sdk.log.Logs

class MainThreadScheduler : TaskExecutor {

    companion object {
        val TAG: String = MainThreadScheduler::class.java.simpleName
    }

    override fun executeAfter(delay: Long, callback: () -> Unit) {
        // A new Handler is made for each call, so a post cannot be cancelled through it later.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                callback.invoke()
            } catch (e: Exception) {
                Logs.error(TAG, e, ":: postDelayed after $delay on main looper error")
            }
        }, delay)
    }

    override fun execute(callback: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            try {
                callback.invoke()
            } catch (e: Exception) {
                Logs.error(TAG, e, ":: post on main looper error")
            }
        }
    }
}
