package com.brirotro.sdk.app

import android.app.ActivityManager
import android.content.Context
import android.os.Process

/**
 * Whether this app runs in the background, read from the importance that the system gives its
 * process: anything less than foreground counts as background.
 */
object BluApp {

    @JvmStatic
    fun isInBackground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val own = activityManager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }
            ?: return true
        return own.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
