package com.brirotro.sdk.callback4;

/**
 * Stand-in for the AM5 band SDK: result of binding the user to the band.
 */
public final class vvv {

    private vvv() {
    }

    public interface vvc {
        void onSuccess();

        void onFailed();
    }
}
