/*
 * Outcomes a watch binding attempt can report; a failure carries BindError, whose only value is
 * FAILED.
 */
package com.brirotro.sdk.callback4;

/**
 * Holder of the watch binding listener.
 */
public class BindCallbacks {
    public interface BindListener {
        void onSuccess();

        void onFailed(BindError error);

        void onCancel();

        void onNeedAuth();

        void onReject();
    }

    public enum BindError {
        FAILED
    }
}
