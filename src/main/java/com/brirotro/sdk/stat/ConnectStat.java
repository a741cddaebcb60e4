package com.brirotro.sdk.stat;

import com.brirotro.sdk.log3.LogTool;

/**
 * Statistics of the watch connections: each record (a failure with its cause, the result and
 * duration of a connect, state changes, the time since the last connection) goes to the SDK log,
 * and the last connect's figures are kept for reading.
 */
public final class ConnectStat {

    public static final String TAG = "ConnectStat";

    public static String lastFailure;
    public static String lastConnectMode;
    public static Boolean lastAutoConnectResult;
    public static long lastConnectSeconds = -1;
    public static int failureCount;

    private ConnectStat() {
    }

    public static synchronized void recordFailure(String cause) {
        lastFailure = cause;
        failureCount++;
        LogTool.logPrint(TAG, "failure=" + cause + ", count=" + failureCount);
    }

    public static synchronized void recordConnectMode(String mode) {
        lastConnectMode = mode;
        LogTool.logPrint(TAG, "mode=" + mode);
    }

    public static synchronized void recordAutoConnectResult(boolean success) {
        lastAutoConnectResult = success;
        LogTool.logPrint(TAG, "autoConnect=" + success);
    }

    /** A finished connect: its duration in seconds, the failures logged on the way, its mode and times. */
    public static synchronized void recordConnectTime(long seconds, String failureLog, String mode, String status) {
        lastConnectSeconds = seconds;
        lastConnectMode = mode;
        failureCount = 0;
        LogTool.logPrint(TAG, "connectTime=" + seconds + "s, mode=" + mode + ", failures=" + failureLog + ", status=" + status);
    }

    public static void recordStateChange(String state) {
        LogTool.logPrint(TAG, "stateChange: " + state);
    }

    public static void recordDisconnectInterval(long minutes) {
        LogTool.logPrint(TAG, "minutesSinceConnect=" + minutes);
    }
}
