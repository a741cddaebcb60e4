package com.brirotro.sdk.callback4;

/**
 * Holder of the listener for the result of a setting written to the watch.
 */
public class SettingCallbacks {
    public interface SettingListener {
        void onSuccess(SettingType type);

        void onFailed(SettingType type);
    }

    public enum SettingType {
        ALARM, TIME, GOAL, USER_INFO, HAND_MODE, UP_HAND_GESTURE, HEART_RATE_INTERVAL,
        HEART_RATE_MEASURE_MODE, NOT_DISTURB, ONE_KEY_RESET, QUICK_SPORT_MODE, LONG_SIT, UNIT
    }
}
