/*
 * Fans out OTA progress and outcome events to every listener registered with the poster, and
 * implements OTAListener itself so an OtaTask can call it like a single listener. Each event is
 * wrapped in a Runnable and posted to the inherited handler, so delivery happens on that handler's
 * thread rather than the caller's. Start, DFU-start and progress events leave the registrations in
 * place. Complete, cancel and error end the run and clear every registered listener once their
 * deliveries are queued.
 */
package com.brirotro.sdk.ota;

import com.brirotro.sdk.ble.ota.OTAListener;
import com.brirotro.sdk.common.ble.poster.AbsPoster;
import com.brirotro.sdk.model.Device;

public class OtaPoster extends AbsPoster<OTAListener> implements OTAListener {

    public static final String POSTER_NAME = "OTAPoster";

    @Override
    public void onStart(Device device) {
        for (OTAListener callback : callbackList) {
            if (callback != null) {
                // The loop variable is captured by the Runnable, so each queued delivery keeps its
                // own listener reference even if the list changes before it runs.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onStart(device);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onComplete(Device device) {
        for (OTAListener callback : callbackList) {
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onComplete(device);
                        }
                    }
                });
            }
        }
        // Listeners are dropped right after the final event is queued; the Runnables already
        // posted still hold their listener and deliver to it, but later events reach no one until
        // listeners are registered again.
        unregisterCallbackAll();
    }

    @Override
    public void onCancel(Device device, String msg) {
        for (OTAListener callback : callbackList) {
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onCancel(device, msg);
                        }
                    }
                });
            }
        }
        unregisterCallbackAll();
    }

    @Override
    public void onError(Device device, int errorCode, String msg) {
        for (OTAListener callback : callbackList) {
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onError(device, errorCode, msg);
                        }
                    }
                });
            }
        }
        unregisterCallbackAll();
    }

    @Override
    public void onDfuStart(Device device) {
        for (OTAListener callback : callbackList) {
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onDfuStart(device);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onProgressChanged(Device device, int progress) {
        // Progress does not end the run, so registrations are kept for the next update.
        for (OTAListener callback : callbackList) {
            if (callback != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onProgressChanged(device, progress);
                        }
                    }
                });
            }
        }
    }
}
