package com.brirotro.sdk.callback4;

import com.brirotro.sdk.device.BleDevice2;

/**
 * Holder of the watch connection listener kept in CallbackRegistry.connectListeners.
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
}
