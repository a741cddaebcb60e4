package com.brirotro.sdk.service

/**
 * The gateway service's cleanup listener: told when the service is about to stop, for example on
 * its foreground time-out, so that its owner can free what it holds.
 */
interface CleanupListener {
    fun onCleanup()
}
