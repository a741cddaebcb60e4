/*
 * Starts a service as a foreground service, or restarts it by stopping it and then starting it
 * again.
 */
package com.brirotro.sdk.service

import android.content.Context
import android.content.Intent
import com.brirotro.sdk.log.Logs

class ServiceController {
    companion object {
        private val TAG = ServiceController::class.java.simpleName

        fun startService(context: Context, intent: Intent) {
            context.startForegroundService(intent)
        }

        /**
         * Each step has its own try block, so a failure to stop is logged and the start is still
         * attempted, and neither failure reaches the caller.
         */
        fun restartService(context: Context, intent: Intent) {
            try {
                context.stopService(intent)
            } catch (e: Exception) {
                Logs.error(TAG, e, "error stopping service")
            }
            try {
                context.startForegroundService(intent)
            } catch (e: Exception) {
                Logs.error(TAG, e, "error starting service")
            }
        }
    }
}
