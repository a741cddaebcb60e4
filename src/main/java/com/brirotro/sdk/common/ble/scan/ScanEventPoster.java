/*
 * Fans out each scan callback to every registered listener. Each listener gets its own post on the
 * main-thread handler. Listeners therefore run in registration order and always later through the
 * main looper, even when the caller is already on the main thread.
 */
package com.brirotro.sdk.common.ble.scan;

import com.brirotro.sdk.common.ble.poster.AbsPoster;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Hands each scan event to every registered listener on the main thread.
 */
public class ScanEventPoster extends AbsPoster<BleScanListener> implements BleScanListener {

    @Override
    public void onStart() {
        // Iterating a CopyOnWriteArrayList uses a snapshot, so a listener registered during this
        // loop misses the current event.
        for (final BleScanListener listener : callbackList) {
            handler.post(listener::onStart);
        }
    }

    @Override
    public void onScanResult(ScanResult result) {
        for (final BleScanListener listener : callbackList) {
            // Every lambda captures the same result object, so all listeners share it.
            handler.post(() -> listener.onScanResult(result));
        }
    }

    @Override
    public void onStop() {
        for (final BleScanListener listener : callbackList) {
            handler.post(listener::onStop);
        }
    }

    @Override
    public void onError(int code, String msg) {
        for (final BleScanListener listener : callbackList) {
            handler.post(() -> listener.onError(code, msg));
        }
    }
}
