package com.brirotro.sdk.report;

import com.brirotro.sdk.log2.EventLogger;

/**
 * Reports the outcome of automatic and manual watch connects to the SDK's event log: each event
 * as a connect action, a failure also with its cause.
 */
public final class ConnectReporter {

    private ConnectReporter() {
    }

    public static void autoConnectSuccess() {
        EventLogger.logConnectAction("auto_connect_success");
    }

    public static void autoConnectFailed(String cause) {
        EventLogger.logConnectAction("auto_connect_failed");
        EventLogger.logFailedCause(cause);
    }

    public static void autoConnectFinished() {
        EventLogger.logConnectAction("auto_connect_finished");
    }

    public static void autoQuickDisconnect(String state) {
        EventLogger.logConnectAction("auto_quick_disconnect " + state);
    }

    public static void manualConnectSuccess() {
        EventLogger.logConnectAction("manual_connect_success");
    }

    public static void manualConnectFailed(String cause) {
        EventLogger.logConnectAction("manual_connect_failed");
        EventLogger.logFailedCause(cause);
    }

    public static void manualConnectFinished() {
        EventLogger.logConnectAction("manual_connect_finished");
    }

    public static void manualQuickDisconnect(String state) {
        EventLogger.logConnectAction("manual_quick_disconnect " + state);
    }
}
