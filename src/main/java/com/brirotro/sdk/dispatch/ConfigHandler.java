package com.brirotro.sdk.dispatch;

import com.brirotro.sdk.callback4.HealthDataCallbacks;

/**
 * Event processor for the exchange of the watch's protocol configuration (the config sync). The
 * tree names no codes for it; the stand-in library numbers them: 200 the exchange started, 201 it
 * ended (error code 0 a success, any other a failure), 202 it was stopped. The command that starts
 * it goes to the watch under 200, the one that stops it under 202.
 */
public final class ConfigHandler {

    public static final int SYNC_START = 200;
    public static final int SYNC_END = 201;
    public static final int SYNC_STOP = 202;

    public static boolean isSupported(final int type) {
        return type >= SYNC_START && type <= SYNC_STOP;
    }

    public static void handleEvent(final int type, final int errorCode, final int revision) {
        switch (type) {
            case SYNC_START:
                HealthDataCallbacks.notifyProtocolStart();
                break;
            case SYNC_END:
                if (errorCode == 0) {
                    HealthDataCallbacks.notifyProtocolSuccess();
                } else {
                    HealthDataCallbacks.notifyProtocolFailed();
                }
                break;
            case SYNC_STOP:
                HealthDataCallbacks.notifyProtocolStop();
                break;
        }
    }

    /**
     * The exchange is told on the event path only; its data is not read.
     */
    public static void handleData(final int type, final byte[] data, final int revision) {
    }
}
