/*
 * Bootstrap calls one of these when its step chain ends.
 */
package com.brirotro.sdk.bootstrap;

public interface BootstrapListener {

    void onBootstrapCompleted(Bootstrap bootstrap);

    void onBootstrapFailed(Bootstrap bootstrap);
}
