package com.brirotro.sdk.dispatch;

import com.brirotro.sdk.callback4.ReminderBroadcaster;
import com.brirotro.sdk.health3.ReminderPayload;

/**
 * Event processor for the watch's alarm reminder, code 403, which Dispatcher hands here ahead of
 * every other handler. The tree names no other alarm code.
 */
public final class AlarmHandler {

    public static boolean isSupported(final int type) {
        return type == 403;
    }

    /**
     * The reminder carries no details on the event path, so its listeners get an empty payload.
     */
    public static void handleEvent(final int type, final int errorCode, final int revision) {
        if (type == 403) {
            ReminderBroadcaster.broadcastReminder(new ReminderPayload());
        }
    }

    /**
     * The reminder arrives only on the event path; its data is not read.
     */
    public static void handleData(final int type, final byte[] data, final int revision) {
    }
}
