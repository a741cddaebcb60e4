/*
 * Base class for SDK components that log. Its factory methods build LogInfo objects at info, error
 * or warning level. writeLog sends each one to DebugLog when this recorder is enabled, and to
 * ReportCentre when it is marked for saving.
 */
package com.brirotro.sdk.log4;

/**
 * 记录调试日志
 */
public abstract class LogRecorder {

    /**
     * 打印信息
     */
    public static final int TYPE_INFO = 1;
    /**
     * 打印错误
     */
    public static final int TYPE_ERROR = 2;
    /**
     * 打印警告
     */
    public static final int TYPE_WARNING = 3;

    /**
     * This flag only gates the DebugLog call. Logs marked for saving still reach ReportCentre when
     * it is false.
     */
    public boolean enabled = true;

    /**
     * Leaves isSaveFile false and the event type null, so writeLog sends this log only to
     * DebugLog.
     */
    public LogInfo newLogInfo(String message, int logLevel) {
        LogInfo info = new LogInfo();
        info.setLogLevel(logLevel);
        info.setMessage(message);
        return info;
    }

    /**
     * The three level factories differ only in the level they set. Each marks the log for saving,
     * so writeLog also reports it, and each stores sourceData as the LogInfo type.
     */
    public LogInfo newErrorLog(String macAddress, String message, EventType eventType, String sourceData, boolean success) {
        LogInfo info = new LogInfo();
        info.setLogLevel(TYPE_ERROR);
        info.setMessage(message);
        info.setEventType(eventType);
        info.setMacAddress(macAddress);
        info.setSaveFile(true);
        info.setSuccess(success);
        info.setType(sourceData);
        return info;
    }

    /**
     * 使用DebugLog 打印日志
     */
    public void writeLog(final LogInfo logInfo) {
        // A null log is ignored.
        if (logInfo == null) return;
        if (enabled) DebugLog.log(this, logInfo.getMessage(), logInfo.getLogLevel());
        //是否保存到文件
        if (logInfo.isSaveFile()) {
            // Reported with the MAC, event type, success flag, message and type taken from the
            // LogInfo.
            ReportCentre.getInstance().postMessage(logInfo.getMacAddress(),
                    logInfo.getEventType(),
                    logInfo.isSuccess(),
                    logInfo.getMessage(),
                    logInfo.getType());
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The same as newErrorLog but at TYPE_INFO, which passes DebugLog's default level filter.
     */
    public LogInfo newInfoLog(String macAddress, String message, EventType eventType, String sourceData, boolean success) {
        LogInfo info = new LogInfo();
        info.setLogLevel(TYPE_INFO);
        info.setMessage(message);
        info.setEventType(eventType);
        info.setMacAddress(macAddress);
        info.setSaveFile(true);
        info.setSuccess(success);
        info.setType(sourceData);
        return info;
    }

    /**
     * TYPE_WARNING equals DebugLog's LEVEL_THREE, so it passes only in plugin.debug mode.
     */
    public LogInfo newWarningLog(String macAddress, String message, EventType eventType, String sourceData, boolean success) {
        LogInfo info = new LogInfo();
        info.setLogLevel(TYPE_WARNING);
        info.setMessage(message);
        info.setEventType(eventType);
        info.setMacAddress(macAddress);
        info.setSaveFile(true);
        info.setSuccess(success);
        info.setType(sourceData);
        return info;
    }

}
