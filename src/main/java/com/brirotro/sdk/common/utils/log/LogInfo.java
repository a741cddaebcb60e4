/*
 * Immutable; toString gives the exact text that is appended to the log file.
 */
package com.brirotro.sdk.common.utils.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One line of the SDK log file: time, level letter, tag and text.
 */
public class LogInfo {
    /**
     * Indexed by priority minus Log.VERBOSE (2): INFO (4) gives 'I', ASSERT (7) gives 'A'.
     */
    private static final String LEVELS = "VDIWEA";

    private final long time;
    private final int priority;
    private final String tag;
    private final String text;

    public LogInfo(long time, int priority, String tag, String text) {
        this.time = time;
        this.priority = priority;
        this.tag = tag;
        this.text = text;
    }

    @Override
    public String toString() {
        // Ends with a newline, so lines can be appended one after another.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time))
                + " " + LEVELS.charAt(priority - android.util.Log.VERBOSE) + "/" + tag + ": " + text + "\n";
    }
}
