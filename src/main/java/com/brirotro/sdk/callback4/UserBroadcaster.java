package com.brirotro.sdk.callback4;

/**
 * Holder of the listener type kept in CallbackRegistry.userListeners; no event is sent to it yet.
 */
public class UserBroadcaster {
    public interface UserListener {
    }
}
