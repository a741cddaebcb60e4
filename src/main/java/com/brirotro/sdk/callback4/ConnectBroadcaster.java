package com.brirotro.sdk.callback4;

import com.brirotro.sdk.device.BleBand;

/**
 * The watch connection listener kept in CallbackRegistry.connectListeners, and its delivery on the
 * main thread.
 */
public class ConnectBroadcaster {
    /** Each callback does nothing unless a listener overrides it. */
    public interface ConnectListener {
        default void onConnectStart() {
        }

        default void onConnecting() {
        }

        default void onConnectSuccess() {
        }

        default void onConnectFailed() {
        }

        default void onConnectBreak() {
        }

        default void onInDfuMode(BleBand device) {
        }

        default void onInitCompleted() {
        }
    }

    public interface Delivery {
        void deliver(ConnectListener listener);
    }

    public static void notifyListeners(final Delivery delivery) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ConnectListener listener : CallbackRegistry.getInstance().getConnectListeners()) {
                    delivery.deliver(listener);
                }
            }
        });
    }
}
