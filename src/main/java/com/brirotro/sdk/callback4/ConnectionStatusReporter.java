/*
 * Each report method wraps one StatusListener call in a Step and hands it to report, which posts
 * it to the main thread. There it runs over the registry's data-listener list, which is read when
 * the runnable runs, not when the report is made.
 */
package com.brirotro.sdk.callback4;

import com.brirotro.sdk.device.BleBand;

/**
 * Reports each step of a watch connection to the StatusListeners of CallbackRegistry, on the main
 * thread.
 */
public class ConnectionStatusReporter {
    public interface StatusListener {
        void onConnectStart();

        void onConnecting();

        void onConnected();

        void onDisconnected();

        void onBondStateChanged();

        void onDeviceFound(BleBand device);
    }

    /**
     * Lets each report method pass a single listener call as a lambda or method reference.
     */
    private interface Step {
        void deliver(StatusListener listener);
    }

    private static void report(final Step step) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (StatusListener listener : CallbackRegistry.getInstance().getDataListeners()) {
                    step.deliver(listener);
                }
            }
        });
    }

    public static void reportConnectStart() {
        report(StatusListener::onConnectStart);
    }

    public static void reportConnecting() {
        report(StatusListener::onConnecting);
    }

    public static void reportConnected() {
        report(StatusListener::onConnected);
    }

    public static void reportDisconnected() {
        report(StatusListener::onDisconnected);
    }

    public static void reportBondStateChanged() {
        report(StatusListener::onBondStateChanged);
    }

    /**
     * The device is captured by the lambda and given unchanged to every listener.
     */
    public static void reportDeviceFound(final BleBand device) {
        report(listener -> listener.onDeviceFound(device));
    }
}
