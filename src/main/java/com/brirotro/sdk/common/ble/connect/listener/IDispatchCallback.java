package com.brirotro.sdk.common.ble.connect.listener;

/**
 * Start and error of a dispatched request.
 */
public interface IDispatchCallback {
    void onStart();

    void onError(int code, String msg);
}
