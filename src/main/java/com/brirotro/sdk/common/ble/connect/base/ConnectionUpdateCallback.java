package com.brirotro.sdk.common.ble.connect.base;

/**
 * The connection parameters after an update (hidden GATT callback of API 26 and later).
 */
public interface ConnectionUpdateCallback {
    default void onConnectionUpdated(int interval, int latency, int timeout) {
    }
}
