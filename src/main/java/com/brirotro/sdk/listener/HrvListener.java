package com.brirotro.sdk.listener;

/**
 * Hears a pulse analyzer: each detected beat as a signal of a kind and value, and each computed
 * result of a kind.
 */
public interface HrvListener {
    void onSignal(int type, int value);

    void onResult(int type, Object result);
}
