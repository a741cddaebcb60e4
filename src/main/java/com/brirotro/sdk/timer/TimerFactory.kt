package com.brirotro.sdk.timer

import java.util.Timer

/** Makes the named timers the scanners and services schedule on. */
object TimerFactory {
    @JvmStatic
    fun createTimer(name: String, daemon: Boolean): Timer = Timer(name, daemon)
}
