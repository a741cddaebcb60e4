package com.brirotro.sdk.callback4;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Results of the watch's music, camera, find-device and notification-centre modes: each is told
 * to the registered EventListeners on the main thread, as a success or a failure.
 */
public class EventBus {
    public interface EventListener {
        void onSuccess(EventType type);

        void onFailed(EventType type);
    }

    public enum EventType {
        MUSIC_PLAY_ENTER, MUSIC_PLAY_EXIT, CAMERA_ENTER, CAMERA_EXIT, FIND_DEVICE_ENTER,
        FIND_DEVICE_EXIT, OPEN_ANCS, CLOSE_ANCS
    }

    public static final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    public static void addEventListener(EventListener listener) {
        listeners.add(listener);
    }

    public static void removeEventListener(EventListener listener) {
        listeners.remove(listener);
    }

    public static void broadcastEventType(final boolean success, final EventType type) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    if (success) {
                        listener.onSuccess(type);
                    } else {
                        listener.onFailed(type);
                    }
                }
            }
        });
    }
}
