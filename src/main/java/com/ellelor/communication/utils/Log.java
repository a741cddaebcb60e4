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

    private Log() {
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    /**
     * Logs a method name (the first argument) with its parameters.
     */
    public static void p(String tag, Level level, Object... args) {
        String msg = args.length == 0 ? "" : args[0]
                + (args.length > 1 ? " " + Arrays.toString(Arrays.copyOfRange(args, 1, args.length)) : "");
        android.util.Log.println(level.priority, tag, msg);
    }
}
