package com.brirotro.sdk.callback4;

import com.brirotro.sdk.device.BleDevice2;

/**
 * The watch connection listener kept in CallbackRegistry.connectListeners, and its delivery on the
 * main thread.
 */
public class ConnectBroadcaster {
    public interface ConnectListener {
        void onConnectStart();

        void onConnecting();

        void onConnectSuccess();

        void onConnectFailed();

        void onConnectBreak();

        void onInDfuMode(BleDevice2 device);

        void onInitCompleted();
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
