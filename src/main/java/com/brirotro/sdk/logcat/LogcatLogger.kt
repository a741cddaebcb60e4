package com.brirotro.sdk.logcat

import android.util.Log
import com.brirotro.sdk.log.LogLevel.Level
import com.brirotro.sdk.log.Logger

/**
 * Writes to logcat, each sink method at the level it is named after (logVerbose at V, logDebug D,
 * logInfo I, logWarn W, logError E, and the Throwable forms the same), as FileLogger does.
 */
class LogcatLogger(private var minLevel: Level) : Logger {

    override fun close() {}

    override fun setConfig(level: Level) {
        minLevel = level
    }

    override fun getConfig(): Level = minLevel

    override fun logVerbose(tag: String, msg: String) {
        Log.v(tag, msg)
    }

    override fun logDebug(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    override fun logInfo(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    override fun logWarn(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    override fun logError(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    override fun logVerbose(tag: String, t: Throwable, msg: String) {
        Log.v(tag, msg, t)
    }

    override fun logDebug(tag: String, t: Throwable, msg: String) {
        Log.d(tag, msg, t)
    }

    override fun logInfo(tag: String, t: Throwable, msg: String) {
        Log.i(tag, msg, t)
    }

    override fun logWarn(tag: String, t: Throwable, msg: String) {
        Log.w(tag, msg, t)
    }

    override fun logError(tag: String, t: Throwable, msg: String) {
        Log.e(tag, msg, t)
    }
}
