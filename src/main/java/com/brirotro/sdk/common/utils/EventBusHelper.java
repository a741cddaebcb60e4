package com.brirotro.sdk.common.utils;

import org.greenrobot.eventbus.EventBus;

/**
 * The SDK's one event bus (greenrobot's default bus). register and unregister may be called again
 * for an object that is already (un)registered.
 */
public class EventBusHelper {

    public static EventBus getDefault() {
        return EventBus.getDefault();
    }

    public static boolean isRegister(Object subscriber) {
        return getDefault().isRegistered(subscriber);
    }

    public static void register(Object subscriber) {
        if (!isRegister(subscriber)) {
            getDefault().register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        if (isRegister(subscriber)) {
            getDefault().unregister(subscriber);
        }
    }
}
