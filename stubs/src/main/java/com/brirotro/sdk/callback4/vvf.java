package com.brirotro.sdk.callback4;

import com.brirotro.sdk.u5.vva;

/**
 * Stand-in for the AM5 band SDK: connection listener.
 */
public final class vvf {

    private vvf() {
    }

    public interface vvh {
        void onConnectStart();

        void onConnecting();

        void onConnectSuccess();

        void onConnectFailed();

        void onConnectBreak();

        void onInDfuMode(vva device);

        void onInitCompleted();
    }
}
