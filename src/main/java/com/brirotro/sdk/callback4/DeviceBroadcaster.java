package com.brirotro.sdk.callback4;

/**
 * Holder of the listener type kept in CallbackRegistry.deviceListeners; no event is sent to it yet.
 */
public class DeviceBroadcaster {
    public interface DeviceListener {
    }
}
