package com.brirotro.sdk.gatt;

/**
 * The connection handler and the GATT callback that ConnectionSettings holds and hands out.
 */
public interface BleCallbacks {
    interface Handler {
    }

    interface Callback {
    }
}
