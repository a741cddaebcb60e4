package com.brirotro.sdk.log

/**
 * The leveled logging calls that Logs' dispatcher offers, and the one level enum of the project,
 * ordered from the most verbose to the most severe.
 */
interface LogLevel {

    enum class Level { V, D, I, W, E }

    fun verbose(tag: String, ex: Throwable, msg: String, vararg args: Any)

    fun verbose(tag: String, msg: String, vararg args: Any)

    fun debug(tag: String, ex: Throwable, msg: String, vararg args: Any)

    fun debug(tag: String, msg: String, vararg args: Any)

    fun info(tag: String, ex: Throwable, msg: String, vararg args: Any)

    fun info(tag: String, msg: String, vararg args: Any)

    fun warn(tag: String, ex: Throwable, msg: String, vararg args: Any)

    fun warn(tag: String, msg: String, vararg args: Any)

    fun error(tag: String, ex: Throwable, msg: String, vararg args: Any)

    fun error(tag: String, msg: String, vararg args: Any)
}
