package com.brirotro.sdk.dispatch;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.brirotro.sdk.callback4.HealthDataCallbacks;
import com.brirotro.sdk.entity.AlarmRecord;
import com.brirotro.sdk.entity.SportItem;
import com.brirotro.sdk.timeout.ByteDecoder;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Event processor for the sync of the watch's health data (steps and sport, sleep, blood pressure,
 * heart rate). The tree names no codes for it; the stand-in library numbers them: 220 the sync
 * started, 221 it ended (error code 0 a success, any other a failure), 222 it was stopped, 223 its
 * progress (in percent, as the error code's value), 224 the sport (steps) data. Each kind of data
 * synced is JSON: {"record": the day's record, "items": [its items]} (sleep and blood pressure in
 * ReportHandler, heart rate in HeartRateHandler). The commands that start and stop it go under 220
 * and 222.
 */
public final class StepHandler {

    public static final int SYNC_START = 220;
    public static final int SYNC_END = 221;
    public static final int SYNC_STOP = 222;
    public static final int SYNC_PROGRESS = 223;
    public static final int SPORT_DATA = 224;

    public static boolean isSupported(final int type) {
        return type >= SYNC_START && type <= SPORT_DATA;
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

    public static void handleData(final int type, final byte[] data, final int revision) {
        if (type == SPORT_DATA) {
            readRecord(data, AlarmRecord.class, SportItem.class, HealthDataCallbacks::notifySportData);
        }
    }

    /**
     * Reads a synced record and its items, and hands both on.
     */
    static <R, I> void readRecord(byte[] data, Class<R> recordType, Class<I> itemType, BiConsumer<R, List<I>> to) {
        JsonObject json = JsonParser.parseString(ByteDecoder.decode(data)).getAsJsonObject();
        Gson gson = new Gson();
        R record = gson.fromJson(json.get("record"), recordType);
        List<I> items = gson.fromJson(json.get("items"), TypeToken.getParameterized(List.class, itemType).getType());
        to.accept(record, items);
    }
}
