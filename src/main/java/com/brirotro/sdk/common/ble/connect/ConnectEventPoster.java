/*
 * Forwards each connection event to every registered BleConnectListener. It implements
 * BleConnectListener itself, so it can stand wherever a single listener is expected. Each method
 * follows one pattern: it walks callbackList, skips null entries, and hands one Runnable per
 * listener to handler.post instead of calling the listener directly, so that handler decides when
 * and on which thread listeners run.
 */
package com.brirotro.sdk.common.ble.connect;

import com.brirotro.sdk.common.ble.poster.AbsPoster;

public class ConnectEventPoster extends AbsPoster<BleConnectListener> implements BleConnectListener {

    @Override
    public void onConnected(String mac) {
        // The list is read when the event fires, so a listener added after this loop does not get
        // this event.
        for (final BleConnectListener callback : callbackList) {
            if (callback != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // mac is captured by the anonymous Runnable, which is allowed because it
                        // is never reassigned.
                        callback.onConnected(mac);
                    }
                });
            }
        }
    }

    @Override
    public void onConnecting(String mac) {
        for (final BleConnectListener callback : callbackList) {
            if (callback != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        callback.onConnecting(mac);
                    }
                });
            }
        }

    }

    @Override
    public void onDisConnecting(String mac, boolean isForce) {
        for (final BleConnectListener callback : callbackList) {
            if (callback != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // isForce is passed through unchanged; the poster adds no logic of its
                        // own.
                        callback.onDisConnecting(mac, isForce);
                    }
                });
            }
        }

    }

    @Override
    public void onDisconnected(String mac, boolean isForce) {
        for (final BleConnectListener callback : callbackList) {
            if (callback != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        callback.onDisconnected(mac, isForce);
                    }
                });
            }
        }
    }

    @Override
    public void onError(String mac, final int errorCode, String errorMsg) {
        for (final BleConnectListener callback : callbackList) {
            if (callback != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // errorCode and errorMsg reach each listener exactly as received.
                        callback.onError(mac, errorCode, errorMsg);
                    }
                });
            }
        }

    }

    @Override
    public void onRetryConnect(String mac, int totalRetryCount, int currentCount, long timeout) {
        for (final BleConnectListener callback : callbackList) {
            if (callback != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // All four retry values are forwarded as given, with no counting done
                        // here.
                        callback.onRetryConnect(mac, totalRetryCount, currentCount, timeout);
                    }
                });
            }
        }

    }

    @Override
    public void onServiceReady(String mac) {
        for (final BleConnectListener callback : callbackList) {
            if (callback != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        callback.onServiceReady(mac);
                    }
                });
            }
        }

    }

    @Override
    public void onStart(String mac) {
        for (final BleConnectListener callback : callbackList) {
            if (callback != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        callback.onStart(mac);
                    }
                });
            }
        }

    }

    @Override
    public void onTryReconnect(String mac) {
        for (final BleConnectListener callback : callbackList) {
            if (callback != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        callback.onTryReconnect(mac);
                    }
                });
            }
        }

    }

    @Override
    public void onTryScanning(String mac) {
        for (final BleConnectListener callback : callbackList) {
            if (callback != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Same post-per-listener pattern as the other events.
                        callback.onTryScanning(mac);
                    }
                });
            }
        }

    }

}
