package com.brirotro.sdk.listener;

/**
 * Measurement errors of the health monitor.
 */
public interface ErrorListener {

    void onBpError();

    void onLeakError(int errorCode);
}
