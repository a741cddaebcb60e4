/*
 * Declares the callback through which a receiver gets each incoming byte payload.
 */
package com.brirotro.sdk.device;

public abstract class DataReceiver {
    public abstract void onPayload(byte[] data);
}
