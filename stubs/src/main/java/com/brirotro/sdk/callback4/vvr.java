package com.brirotro.sdk.callback4;

import com.brirotro.sdk.u5.vva;

/**
 * Stand-in for the AM5 band SDK: scan listener.
 */
public final class vvr {

    private vvr() {
    }

    public interface vvd {
        void onStart();

        void onFindDevice(vva device);

        void onScanFinished();
    }
}
