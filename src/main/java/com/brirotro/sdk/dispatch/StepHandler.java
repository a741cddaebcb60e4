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
 * heart rate). The tree names no codes for it; the watch answers under the code of the command that
 * starts it, 210 (the stop command is 211), its state as the error code (ConfigHandler's SYNC_
 * states, the progress's percentage as the revision), and its sport records as data under 219. Each
 * kind of record is JSON: {"record": the record, "items": [its items]} (sleep and blood pressure in
 * ReportHandler, heart rate in HeartRateHandler).
 */
public final class StepHandler {

    public static final int SYNC_HEALTH = 210;
    public static final int STOP_SYNC_HEALTH = 211;
    public static final int SPORT_DATA = 219;

    public static boolean isSupported(final int type) {
        return type == SYNC_HEALTH || type == SPORT_DATA;
    }

    public static void handleEvent(final int type, final int state, final int revision) {
        if (type != SYNC_HEALTH) {
            return;
        }
        switch (state) {
            case ConfigHandler.SYNC_START:
                HealthDataCallbacks.notifySyncStart();
                break;
            case ConfigHandler.SYNC_STOP:
                HealthDataCallbacks.notifySyncStop();
                break;
            case ConfigHandler.SYNC_PROGRESS:
                HealthDataCallbacks.notifySyncProgress(revision);
                break;
            case ConfigHandler.SYNC_SUCCESS:
                HealthDataCallbacks.notifySyncSuccess();
                break;
            case ConfigHandler.SYNC_FAILED:
                HealthDataCallbacks.notifySyncFailed();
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
