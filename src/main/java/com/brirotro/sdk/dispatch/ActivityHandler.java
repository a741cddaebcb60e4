package com.brirotro.sdk.dispatch;

import com.google.gson.Gson;
import com.brirotro.sdk.callback4.DeviceEventCallbacks;
import com.brirotro.sdk.callback4.HealthDataCallbacks;
import com.brirotro.sdk.entity.ActivityData;
import com.brirotro.sdk.health3.ActivityCount;
import com.brirotro.sdk.timeout.ByteDecoder;

/**
 * Event processor for the sync of the watch's activities and for its count of activities. The tree
 * names no codes for them; the stand-in library numbers them: 210 the sync started, 211 it ended
 * (error code 0 a success, any other a failure), 212 it was stopped, 213 an activity (JSON data);
 * 214 the activity count, JSON data when the watch has it, an event with an error code when not.
 * The commands that start and stop the sync and that ask for the count go under 210, 212 and 214.
 */
public final class ActivityHandler {

    public static final int SYNC_START = 210;
    public static final int SYNC_END = 211;
    public static final int SYNC_STOP = 212;
    public static final int ACTIVITY = 213;
    public static final int ACTIVITY_COUNT = 214;

    public static boolean isSupported(final int type) {
        return type >= SYNC_START && type <= ACTIVITY_COUNT;
    }

    public static void handleEvent(final int type, final int errorCode, final int revision) {
        switch (type) {
            case SYNC_START:
                HealthDataCallbacks.notifyActivityStart();
                break;
            case SYNC_END:
                if (errorCode == 0) {
                    HealthDataCallbacks.notifyActivitySuccess();
                } else {
                    HealthDataCallbacks.notifyActivityFailed();
                }
                break;
            case SYNC_STOP:
                HealthDataCallbacks.notifyActivityStop();
                break;
            case ACTIVITY_COUNT:
                // The watch could not count: its listeners get no count.
                if (errorCode != 0) {
                    DeviceEventCallbacks.notifyListeners(listener -> listener.onGetActivityCount(null));
                }
                break;
        }
    }

    public static void handleData(final int type, final byte[] data, final int revision) {
        switch (type) {
            case ACTIVITY: {
                ActivityData activity = new Gson().fromJson(ByteDecoder.decode(data), ActivityData.class);
                HealthDataCallbacks.notifyActivityData(activity);
            }
            break;
            case ACTIVITY_COUNT: {
                ActivityCount count = new Gson().fromJson(ByteDecoder.decode(data), ActivityCount.class);
                DeviceEventCallbacks.notifyListeners(listener -> listener.onGetActivityCount(count));
            }
            break;
        }
    }
}
