package com.brirotro.sdk.call;

/**
 * Told when the tracked phone call becomes active and when it ends.
 */
public interface CallObserver {
    void onCallActive();

    void onCallEnd();
}
