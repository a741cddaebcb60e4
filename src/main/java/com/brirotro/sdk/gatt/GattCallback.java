package com.brirotro.sdk.gatt;

/**
 * The GATT callback that ConnectionSettings.createCallback makes, one a call.
 */
public class GattCallback implements BleCallbacks.Callback {
}
