package com.brirotro.sdk.callback4;

/**
 * Holder of the listener type kept in CallbackRegistry.alarmListeners; no event is sent to it yet.
 */
public class AlarmBroadcaster {
    public interface AlarmListener {
    }
}
