package com.brirotro.sdk.service

/**
 * Cleanup listener of a service: told when the service has to release what it holds.
 */
interface vva {
    fun vva()
}
