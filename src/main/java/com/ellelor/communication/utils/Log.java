/*
 * Writes a line to Android's log only when its priority reaches one static threshold; Level lets p
 * take that priority by name.
 */
package com.ellelor.communication.utils;

import java.util.Arrays;

/**
 * The iHealth library's log: hands each line to Android's log under the given tag.
 */
public final class Log {

    public enum Level {
        VERBOSE(android.util.Log.VERBOSE),
        DEBUG(android.util.Log.DEBUG),
        INFO(android.util.Log.INFO),
        WARN(android.util.Log.WARN),
        ERROR(android.util.Log.ERROR);

        final int priority;

        Level(int priority) {
            this.priority = priority;
        }
    }

    /**
     * Starts at verbose, so everything is written until setLevel raises it.
     */
    private static int level = android.util.Log.VERBOSE;

    private Log() {
    }

    /** The least priority written. */
    public static void setLevel(int priority) {
        // Android priorities run from 2 (verbose) to 7 (assert); a value of 7 silences v through
        // e.
        level = priority;
    }

    private static void println(int priority, String tag, String msg) {
        if (priority >= level) {
            // A null message is written as "null".
            android.util.Log.println(priority, tag, String.valueOf(msg));
        }
    }

    public static void v(String tag, String msg) {
        println(android.util.Log.VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        println(android.util.Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String msg) {
        println(android.util.Log.INFO, tag, msg);
    }

    public static void w(String tag, String msg) {
        println(android.util.Log.WARN, tag, msg);
    }

    public static void e(String tag, String msg) {
        println(android.util.Log.ERROR, tag, msg);
    }

    /**
     * Logs a method name (the first argument) with its parameters.
     */
    public static void p(String tag, Level level, Object... args) {
        // With ("connect", "A1", 3) the line is "connect [A1, 3]"; with only a name it is just the
        // name, and with no arguments it is an empty line.
        String msg = args.length == 0 ? "" : args[0]
                + (args.length > 1 ? " " + Arrays.toString(Arrays.copyOfRange(args, 1, args.length)) : "");
        println(level.priority, tag, msg);
    }
}
