/*
 * Static entry points that turn app and device events into log records and send them. Each method
 * builds a LogItem, through LogBuilder or, for feedback, through FeedbackLog, and hands it to
 * LogUploader.upload, which posts it asynchronously. Nothing is stored here. Only logFeedback
 * passes a callback through to the caller; every other method gives no result back.
 */
package com.brirotro.sdk.log2;

public class EventLogger {

    public static void logDeviceEvent(long deviceId) {
        LogUploader.upload(LogBuilder.buildDeviceEvent(deviceId));
    }

    public static void logDeviceEventWithMessage(long deviceId, String message) {
        LogUploader.upload(LogBuilder.buildDeviceEventWithMessage(deviceId, message));
    }

    public static void logDeviceEventWithDetails(long deviceId, String strongState, String syncConfig, String syncHealth) {
        LogUploader.upload(LogBuilder.buildDeviceEventWithDetails(deviceId, strongState, syncConfig, syncHealth));
    }

    public static void logEvent(String message) {
        LogUploader.upload(LogBuilder.buildEvent(message));
    }

    public static void logEventWithExtra(String message, String extra) {
        LogUploader.upload(LogBuilder.buildEventWithExtra(message, extra));
    }

    public static void logFeedback(String type, String extra, LogCallback callback) {
        // This is the only method that forwards a LogCallback, so feedback callers learn whether
        // the post succeeded or failed. The callback is never called when uploads are disabled,
        // because doUpload returns first.
        LogUploader.upload(FeedbackLog.buildFeedback(type, extra), callback);
    }

    public static void logBoolState(boolean state) {
        LogUploader.upload(LogBuilder.buildBoolState(state));
    }

    /**
     * This sends a fixed message through logEvent instead of a dedicated builder; logConnectFailed
     * works the same way.
     */
    public static void logDeviceNotFound() {
        logEvent("not_find_device");
    }

    public static void logOnlineTime() {
        LogUploader.upload(LogBuilder.buildOnlineTime());
    }

    public static void logDfuState(String state) {
        LogUploader.upload(LogBuilder.buildDfuState(state));
    }

    public static void logDfuPercent(String percent) {
        LogUploader.upload(LogBuilder.buildDfuPercent(percent));
    }

    public static void logDfuError(String error) {
        LogUploader.upload(LogBuilder.buildDfuError(error));
    }

    public static void logConnectAction(String action) {
        LogUploader.upload(LogBuilder.buildConnectAction(action));
    }

    public static void logConnectFailed() {
        logEvent("connect_failed");
    }

    public static void logFailedCause(String cause) {
        LogUploader.upload(LogBuilder.buildFailedCause(cause));
    }

    public static void logFlushAndEvent() {
        // flushLogs runs first, and creates the client settings if they are absent. This means the
        // flush event, and every later upload, is posted with the configured timeouts and retries
        // instead of a null config.
        LogUploader.flushLogs();
        LogUploader.upload(LogBuilder.buildFlushEvent());
    }

    public static void logSyncEvent(String event) {
        LogUploader.upload(LogBuilder.buildSyncEvent(event));
    }

    public static void logBind() {
        LogUploader.upload(LogBuilder.buildBind());
    }

    public static void logUnbind(String deviceId) {
        LogUploader.upload(LogBuilder.buildUnbind(deviceId));
    }

    public static void logSyncConfig(String config) {
        LogUploader.upload(LogBuilder.buildSyncConfig(config));
    }

    public static void logSyncHealth(String health) {
        LogUploader.upload(LogBuilder.buildSyncHealth(health));
    }
}
