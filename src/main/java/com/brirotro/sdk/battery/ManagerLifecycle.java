package com.brirotro.sdk.battery;

/**
 * Lifecycle of the gateway's managers: start() when the owner starts them, release() when it
 * frees them.
 */
public interface ManagerLifecycle {

    void start();

    void release();
}
