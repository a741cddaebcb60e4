/*
 * A marker interface with no methods, implemented by DeviceConnection.
 */
package com.brirotro.sdk.gatt2;

public interface ConnectionCallback {
}
