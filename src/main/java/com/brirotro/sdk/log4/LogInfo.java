/*
 * Carries one log request built by LogRecorder. The message and level drive DebugLog. The MAC,
 * event type, success flag and type string are forwarded to ReportCentre by writeLog when
 * isSaveFile is set.
 */
package com.brirotro.sdk.log4;

/**
 * 日志信息
 */
public class LogInfo {
    public String macAddress;
    public EventType eventType;
    public boolean isSuccess = false;
    public String message;
    /**
     * LogRecorder's factory methods store their sourceData argument here. writeLog passes it as
     * the last ReportCentre argument.
     */
    public String type;
    /**
     * Holds one of LogRecorder's TYPE_ constants, 1 to 3. DebugLog checks it against its LEVEL_
     * values of the same numbers.
     */
    public int logLevel;
    public boolean isSaveFile = false;//是否保存到文件

    public String getMacAddress() {
        return macAddress;
    }

    public EventType getEventType() {
        return eventType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setEventType(EventType eventType) {
        this.eventType = eventType;
    }

    public void setSaveFile(boolean saveFile) {
        isSaveFile = saveFile;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setSuccess(boolean success) {
        isSuccess = success;
    }

    @Override
    public String toString() {
        return "LogInfo [macAddress=" + macAddress + ", eventType=" + eventType + ", isSuccess=" + isSuccess
                + ", message=" + message + ", type=" + type + ", logLevel=" + logLevel + ", isSaveFile=" + isSaveFile
                + "]";
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public boolean isSaveFile() {
        return isSaveFile;
    }
}
