/*
 * Forwards a ReminderPayload to each ReminderListener in the list returned by
 * getReminderListeners, running the loop inside a Runnable passed to
 * CallbackRegistry.runOnMainThread.
 */
package com.brirotro.sdk.callback4;

import com.brirotro.sdk.health3.ReminderPayload;

import java.util.List;

public class ReminderBroadcaster {
    public interface ReminderListener {
        void onReminder(ReminderPayload payload);
    }
    
    public static void broadcastReminder(final ReminderPayload payload) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The list is fetched when run() executes, not when broadcastReminder is called.
                List<ReminderListener> listeners = CallbackRegistry.getInstance().getReminderListeners();
                for (ReminderListener listener : listeners) {
                    listener.onReminder(payload);
                }
            }
        });
    }
}
