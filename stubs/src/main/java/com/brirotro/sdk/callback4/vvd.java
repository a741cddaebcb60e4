package com.brirotro.sdk.callback4;

/**
 * Stand-in for the AM5 band SDK: pairing (authorisation) listener and its error.
 */
public final class vvd {

    private vvd() {
    }

    public enum vvg {
        TIMEOUT,
        DISCONNECTED
    }

    public interface vvh {
        void onNeedAuth();

        void onSuccess();

        void onFailed(vvg error);

        void onReject();

        void onCancel();
    }
}
