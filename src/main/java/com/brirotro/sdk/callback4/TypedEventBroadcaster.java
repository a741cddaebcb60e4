/*
 * Announces the start or stop of an EventType to each TypedListener in the list returned by
 * getReadListeners, deferring the loop into a Runnable passed to CallbackRegistry.runOnMainThread.
 */
package com.brirotro.sdk.callback4;

import java.util.List;

public class TypedEventBroadcaster {
    public interface TypedListener {
        void onEventStart(EventType type);
        void onEventStop(EventType type);
    }
    
    public enum EventType {
        WEATHER
    }

    public static void broadcastEventType(final boolean start, final EventType type) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                List<TypedListener> listeners = CallbackRegistry.getInstance().getReadListeners();
                for (TypedListener listener : listeners) {
                    // The start flag picks the callback: true calls onEventStart and false calls
                    // onEventStop, on every listener with the same type.
                    if (start) {
                        listener.onEventStart(type);
                    } else {
                        listener.onEventStop(type);
                    }
                }
            }
        });
    }
}
