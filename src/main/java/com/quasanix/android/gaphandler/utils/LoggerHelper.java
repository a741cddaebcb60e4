package com.quasanix.android.gaphandler.utils;

/**
 * LoggerHelper provides a help method for log output.
 */
public final class LoggerHelper {
    /**
     * Prepended to the given tag in log. String.concat returns a new string and leaves the
     * argument unchanged.
     */
    public static final String PREFIX = "GapLib_";

    /**
     * log method; builds the prefixed tag but writes no output.
     *
     * @param LOG_TAG tag for this log message.
     * @param message message of this log message.
     */
    public static void log(String LOG_TAG, String message) {
        PREFIX.concat(LOG_TAG);
    }
}
