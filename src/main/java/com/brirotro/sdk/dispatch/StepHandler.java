package com.brirotro.sdk.dispatch;

import com.brirotro.sdk.callback4.HealthDataCallbacks;

/**
 * Event processor for the sync of the watch's health data (steps and sport, sleep, blood pressure,
 * heart rate). The tree names no codes for it; the stand-in library numbers them: 220 the sync
 * started, 221 it ended (error code 0 a success, any other a failure), 222 it was stopped, 223 its
 * progress (in percent, as the error code's value). The commands that start and stop it go under
 * 220 and 222.
 */
public final class StepHandler {

    public static final int SYNC_START = 220;
    public static final int SYNC_END = 221;
    public static final int SYNC_STOP = 222;
    public static final int SYNC_PROGRESS = 223;

    public static boolean isSupported(final int type) {
        return type >= SYNC_START && type <= SYNC_PROGRESS;
    }

    public static void handleEvent(final int type, final int errorCode, final int revision) {
        switch (type) {
            case SYNC_START:
                HealthDataCallbacks.notifySyncStart();
                break;
            case SYNC_END:
                if (errorCode == 0) {
                    HealthDataCallbacks.notifySyncSuccess();
                } else {
                    HealthDataCallbacks.notifySyncFailed();
                }
                break;
            case SYNC_STOP:
                HealthDataCallbacks.notifySyncStop();
                break;
            case SYNC_PROGRESS:
                HealthDataCallbacks.notifySyncProgress(errorCode);
                break;
        }
    }

    /**
     * The sync is told on the event path only; its data is not read.
     */
    public static void handleData(final int type, final byte[] data, final int revision) {
    }
}
