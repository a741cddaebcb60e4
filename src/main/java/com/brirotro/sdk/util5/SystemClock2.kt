package com.brirotro.sdk.util5

/**
 * The gateway's clock: the system clock moved by the offset to the server's time. Setting the
 * start (or resetting it) to a time makes that time "now"; getElapsedMillisAt turns a time of
 * that clock back into the system clock's.
 */
class SystemClock2 : ElapsedTimer {

    @Volatile
    private var offsetMillis = 0L

    override fun getElapsedMillis(): Long = System.currentTimeMillis() + offsetMillis

    override fun setStartMillis(startMillis: Long) {
        offsetMillis = startMillis - System.currentTimeMillis()
    }

    override fun getElapsedMillisAt(timeMillis: Long): Long = timeMillis - offsetMillis

    override fun reset(startMillis: Long) = setStartMillis(startMillis)
}
