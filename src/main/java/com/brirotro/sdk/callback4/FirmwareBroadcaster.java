package com.brirotro.sdk.callback4;

/**
 * Holder of the listener type kept in CallbackRegistry.firmwareListeners; no event is sent to it yet.
 */
public class FirmwareBroadcaster {
    public interface FirmwareListener {
    }
}
