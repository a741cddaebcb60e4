package com.brirotro.sdk.dispatch;

import com.brirotro.sdk.callback4.HealthDataCallbacks;
import com.brirotro.sdk.facade.DeviceSession;

/**
 * Event processor for the exchange of the watch's protocol configuration (the config sync). The
 * tree names no code for it; the watch reports it under the code of the command that starts it,
 * 208 (the stop command is 209), with the sync's state as the error code: SYNC_START, SYNC_STOP,
 * SYNC_PROGRESS (the percentage as the revision), SYNC_SUCCESS, SYNC_FAILED, the statuses that
 * InsSet_AM5 reports for a sync. The results of the band's other commands (bind, notices,
 * settings) go on to DeviceSession.
 */
public final class ConfigHandler {

    public static final int SYNC_CONFIG = 208;
    public static final int STOP_SYNC_CONFIG = 209;

    public static final int SYNC_START = 0;
    public static final int SYNC_STOP = 1;
    public static final int SYNC_PROGRESS = 2;
    public static final int SYNC_SUCCESS = 3;
    public static final int SYNC_FAILED = 4;

    public static boolean isSupported(final int type) {
        return type == SYNC_CONFIG || DeviceSession.isSupported(type);
    }

    public static void handleEvent(final int type, final int state, final int revision) {
        if (DeviceSession.isSupported(type)) {
            DeviceSession.handleEvent(type, state, revision);
            return;
        }
        if (type != SYNC_CONFIG) {
            return;
        }
        switch (state) {
            case SYNC_START:
                HealthDataCallbacks.notifyProtocolStart();
                break;
            case SYNC_STOP:
                HealthDataCallbacks.notifyProtocolStop();
                break;
            case SYNC_SUCCESS:
                HealthDataCallbacks.notifyProtocolSuccess();
                break;
            case SYNC_FAILED:
                HealthDataCallbacks.notifyProtocolFailed();
                break;
        }
    }

    /**
     * The exchange is told on the event path only; its data is not read.
     */
    public static void handleData(final int type, final byte[] data, final int revision) {
    }
}
