package com.brirotro.sdk.dispatch;

import com.brirotro.sdk.callback4.HealthDataCallbacks;
import com.brirotro.sdk.entity.BloodPressureData;
import com.brirotro.sdk.entity.BloodPressureItem;
import com.brirotro.sdk.entity.SampleRecord;
import com.brirotro.sdk.entity.SleepItem;

/**
 * Data processor for the sleep and blood pressure records of the health data sync (StepHandler).
 * The tree names no codes for them; the watch sends them under 218 (sleep) and 220
 * (blood pressure), JSON as StepHandler reads it.
 */
public final class ReportHandler {

    public static final int SLEEP_DATA = 218;
    public static final int BLOOD_PRESSURE_DATA = 220;

    public static boolean isSupported(final int type) {
        return type == SLEEP_DATA || type == BLOOD_PRESSURE_DATA;
    }

    /**
     * The records arrive on the data path only; events are not acted on.
     */
    public static void handleEvent(final int type, final int errorCode, final int revision) {
    }

    public static void handleData(final int type, final byte[] data, final int revision) {
        if (type == SLEEP_DATA) {
            StepHandler.readRecord(data, SampleRecord.class, SleepItem.class, HealthDataCallbacks::notifySleepData);
        } else if (type == BLOOD_PRESSURE_DATA) {
            StepHandler.readRecord(data, BloodPressureData.class, BloodPressureItem.class,
                    HealthDataCallbacks::notifyBloodPressureData);
        }
    }
}
