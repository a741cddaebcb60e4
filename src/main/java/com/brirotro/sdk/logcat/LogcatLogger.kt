package com.brirotro.sdk.logcat

import android.util.Log
import com.brirotro.sdk.log.LogLevel.Level
import com.brirotro.sdk.log.Logger

/**
 * Writes to logcat. Logs hands each level to the sink method that FileLogger writes at that level
 * (logDebug gets V, logVerbose D, logTrace I, logInfo W, logWarn E, and the Throwable forms the
 * same), so this logger maps them the same way.
 */
class LogcatLogger(private var minLevel: Level) : Logger {

    override fun close() {}

    override fun setConfig(level: Level) {
        minLevel = level
    }

    override fun getConfig(): Level = minLevel

    override fun logDebug(tag: String, msg: String) {
        Log.v(tag, msg)
    }

    override fun logVerbose(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    override fun logTrace(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    override fun logInfo(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    override fun logWarn(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    override fun logException(tag: String, t: Throwable, msg: String) {
        Log.v(tag, msg, t)
    }

    override fun logCrash(tag: String, t: Throwable, msg: String) {
        Log.d(tag, msg, t)
    }

    override fun logError(tag: String, t: Throwable, msg: String) {
        Log.i(tag, msg, t)
    }

    override fun logFailure(tag: String, t: Throwable, msg: String) {
        Log.w(tag, msg, t)
    }

    override fun logFatal(tag: String, t: Throwable, msg: String) {
        Log.e(tag, msg, t)
    }
}
