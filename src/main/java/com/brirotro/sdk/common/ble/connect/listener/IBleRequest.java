package com.brirotro.sdk.common.ble.connect.listener;

/**
 * A request as its dispatcher drives it.
 */
public interface IBleRequest {
    void process(IBleDispatcher dispatcher);

    void cancel();

    void finishRequest();
}
