package com.brirotro.sdk.dispatch;

import com.brirotro.sdk.callback4.HealthDataCallbacks;
import com.brirotro.sdk.entity.Event2;
import com.brirotro.sdk.entity.HeartRateData;

/**
 * Data processor for the heart rate records of the health data sync (StepHandler). The tree names
 * no code for them; the watch sends them under 217, JSON as StepHandler reads it.
 */
public final class HeartRateHandler {

    public static final int HEART_RATE_DATA = 217;

    public static boolean isSupported(final int type) {
        return type == HEART_RATE_DATA;
    }

    /**
     * The records arrive on the data path only; events are not acted on.
     */
    public static void handleEvent(final int type, final int errorCode, final int revision) {
    }

    public static void handleData(final int type, final byte[] data, final int revision) {
        if (type == HEART_RATE_DATA) {
            StepHandler.readRecord(data, HeartRateData.class, Event2.class, HealthDataCallbacks::notifyHeartRateData);
        }
    }
}
