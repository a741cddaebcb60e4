/*
 * Callback receiving GattMessage results, optionally with a timeout flag.
 */
package com.brirotro.sdk.gatt2;

public interface GattCallback {
    void deliver(GattMessage message);

    void deliverWithFlag(GattMessage message, boolean isTimeout);
}
