package com.brirotro.sdk;

/**
 * Receives a device's data and its status changes.
 */
public interface DataReceiveListener extends DataListener, DeviceStatusListener {
}
