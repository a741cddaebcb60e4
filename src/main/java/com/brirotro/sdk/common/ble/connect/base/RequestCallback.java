package com.brirotro.sdk.common.ble.connect.base;

/**
 * Base of every request listener: told when the request starts (if it wants to know), and of
 * its error.
 */
public interface RequestCallback {
    default void onStart() {
    }

    default void onError(int code, String msg) {
    }
}
