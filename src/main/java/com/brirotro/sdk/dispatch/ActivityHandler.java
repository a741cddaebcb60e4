package com.brirotro.sdk.dispatch;

import com.google.gson.Gson;
import com.brirotro.sdk.callback4.DeviceEventCallbacks;
import com.brirotro.sdk.callback4.HealthDataCallbacks;
import com.brirotro.sdk.entity.ActivityData;
import com.brirotro.sdk.health3.ActivityCount;
import com.brirotro.sdk.timeout.ByteDecoder;

/**
 * Event processor for the sync of the watch's activities and for its count of activities. The tree
 * names no codes for them; the watch answers under the code of the command: 212 the sync (the stop
 * command is 213), its state as the error code (ConfigHandler's SYNC_ states), each activity as its
 * JSON data; 203 the activity count, JSON data when the watch has it, an event with an error code
 * when not.
 */
public final class ActivityHandler {

    public static final int ACTIVITY_COUNT = 203;
    public static final int SYNC_ACTIVITY = 212;
    public static final int STOP_SYNC_ACTIVITY = 213;

    public static boolean isSupported(final int type) {
        return type == ACTIVITY_COUNT || type == SYNC_ACTIVITY;
    }

    public static void handleEvent(final int type, final int state, final int revision) {
        if (type == ACTIVITY_COUNT) {
            // The watch could not count: its listeners get no count.
            if (state != 0) {
                DeviceEventCallbacks.notifyListeners(listener -> listener.onGetActivityCount(null));
            }
            return;
        }
        switch (state) {
            case ConfigHandler.SYNC_START:
                HealthDataCallbacks.notifyActivityStart();
                break;
            case ConfigHandler.SYNC_STOP:
                HealthDataCallbacks.notifyActivityStop();
                break;
            case ConfigHandler.SYNC_SUCCESS:
                HealthDataCallbacks.notifyActivitySuccess();
                break;
            case ConfigHandler.SYNC_FAILED:
                HealthDataCallbacks.notifyActivityFailed();
                break;
        }
    }

    public static void handleData(final int type, final byte[] data, final int revision) {
        Gson gson = new Gson();
        if (type == SYNC_ACTIVITY) {
            HealthDataCallbacks.notifyActivityData(gson.fromJson(ByteDecoder.decode(data), ActivityData.class));
        } else if (type == ACTIVITY_COUNT) {
            ActivityCount count = gson.fromJson(ByteDecoder.decode(data), ActivityCount.class);
            DeviceEventCallbacks.notifyListeners(listener -> listener.onGetActivityCount(count));
        }
    }
}
