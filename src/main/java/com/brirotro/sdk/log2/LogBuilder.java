/*
 * Static factories turn device, firmware-update, connection, sync and bind events into LogItems.
 * Every one goes through build, which pairs up its variable arguments and ends with
 * LogHelper.addCommonFields, so each item carries the phone, app and SDK fields whichever factory
 * made it.
 */
package com.brirotro.sdk.log2;

import com.brirotro.sdk.logmodel.LogItem;

/**
 * Builds the items that EventLogger sends: each names its category under LOG_TYPE, adds its own
 * values, then the common fields.
 */
public class LogBuilder {

    public static LogItem build(String type, String... keysAndValues) {
        LogItem log = new LogItem();
        log.putContent(LogKeys.LOG_TYPE, type);
        // Arguments are read as key, value pairs. The test i + 1 < length stops before a key that
        // has no value, so ("a", "1", "b") adds only a = 1, and an empty list adds nothing.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            log.putContent(keysAndValues[i], keysAndValues[i + 1]);
        }
        LogHelper.addCommonFields(log);
        return log;
    }

    public static LogItem buildDeviceEvent(long deviceId) {
        // The three device events share the STATE_INIT category and differ only in the fields
        // after the device id, which is written as decimal text.
        return build(LogKeys.STATE_INIT, LogKeys.DEVICE_ID, String.valueOf(deviceId));
    }

    public static LogItem buildDeviceEventWithMessage(long deviceId, String message) {
        return build(LogKeys.STATE_INIT, LogKeys.DEVICE_ID, String.valueOf(deviceId), LogKeys.EXTRA, message);
    }

    public static LogItem buildDeviceEventWithDetails(long deviceId, String strongState, String syncConfig, String syncHealth) {
        return build(LogKeys.STATE_INIT, LogKeys.DEVICE_ID, String.valueOf(deviceId), LogKeys.COMPLETE_STATE, strongState,
                LogKeys.SYNC_CONFIG, syncConfig, LogKeys.SYNC_HEALTH, syncHealth);
    }

    /**
     * The caller's text becomes the category itself, and no other values are added.
     */
    public static LogItem buildEvent(String message) {
        return build(message);
    }

    public static LogItem buildEventWithExtra(String message, String extra) {
        return build(message, LogKeys.EXTRA, extra);
    }

    public static LogItem buildBoolState(boolean state) {
        // COMPLETE_STATE is both the category and the key. true gives STATE_COMPLETE and false
        // gives STATE_DOING.
        return build(LogKeys.COMPLETE_STATE, LogKeys.COMPLETE_STATE, state ? LogKeys.STATE_COMPLETE : LogKeys.STATE_DOING);
    }

    public static LogItem buildOnlineTime() {
        // The connect time is the wall clock in milliseconds at the moment the item is built.
        return build(LogKeys.ONLINE_TIME, LogKeys.CONNECT_TIME, String.valueOf(System.currentTimeMillis()));
    }

    public static LogItem buildDfuState(String state) {
        return build(LogKeys.STATE_DFU, LogKeys.COMPLETE_STATE, state);
    }

    public static LogItem buildDfuPercent(String percent) {
        return build(LogKeys.DFU_COMPLETE_PERCENT, LogKeys.EXTRA, percent);
    }

    public static LogItem buildDfuError(String error) {
        return build(LogKeys.DFU_ERROR_OCCURRED, LogKeys.EXTRA, error);
    }

    public static LogItem buildConnectAction(String action) {
        return build(LogKeys.CONNECT_ACTION, LogKeys.CONNECT_TYPE, action);
    }

    public static LogItem buildFailedCause(String cause) {
        return build(LogKeys.CONNECT_FAILED_CAUSE, LogKeys.EXTRA, cause);
    }

    public static LogItem buildFlushEvent() {
        return build(LogKeys.STATE_INIT);
    }

    public static LogItem buildSyncEvent(String event) {
        return build(event);
    }

    public static LogItem buildBind() {
        return build(LogKeys.STATE_BIND);
    }

    /**
     * Unlike the numeric device events, this id is stored as the text given.
     */
    public static LogItem buildUnbind(String deviceId) {
        return build(LogKeys.STATE_UNBIND, LogKeys.DEVICE_ID, deviceId);
    }

    public static LogItem buildSyncConfig(String config) {
        return build(LogKeys.SYNC_CONFIG, LogKeys.EXTRA, config);
    }

    public static LogItem buildSyncHealth(String health) {
        return build(LogKeys.SYNC_HEALTH, LogKeys.EXTRA, health);
    }
}
