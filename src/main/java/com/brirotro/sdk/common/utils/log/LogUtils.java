/*
 * Every public overload funnels into log(), which builds the text, fills in the default tag, then
 * applies two separate gates: printing needs the caller's print flag and open, while file writing
 * needs the caller's write flag, writeToFile and initialized. The flags are static and shared by
 * all callers, so closeLog or allowWriteToFile(false) affects the whole SDK at once. init and
 * allowWriteToFile may come in either order; until both have run, nothing reaches the file.
 */
package com.brirotro.sdk.common.utils.log;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's log: each call prints to logcat while the log is open, and goes to LogFileManager's
 * rotating files once init has named the directory and allowWriteToFile(true) has been called.
 * The short forms both print and write.
 */
public class LogUtils {

    /**
     * Tag used whenever a call passes null; init replaces it for all later lines.
     */
    private static String defaultTag = "VitalSDK";
    /**
     * Volatile, so a flag changed on one thread is seen by logging calls on any other; printing
     * starts enabled.
     */
    private static volatile boolean open = true;
    /**
     * Off by default, so nothing is written until allowWriteToFile(true).
     */
    private static volatile boolean writeToFile = false;
    private static volatile boolean initialized = false;

    public static void init(Context context, String tag, String logDir) {
        defaultTag = tag;
        LogFileManager.getInstance().init(context, logDir);
        // Set only after LogFileManager.init has returned, so no line is handed to the file
        // manager before it has its directory.
        initialized = true;
    }

    public static void openLog() {
        open = true;
    }

    public static void closeLog() {
        open = false;
    }

    public static void allowWriteToFile(boolean allow) {
        writeToFile = allow;
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }

    /**
     * print and write are the caller's per-call choices; the static flags can only veto them,
     * never force output.
     */
    protected static void log(int priority, boolean write, boolean print, String tag, Throwable tr, String msg) {
        // A null msg counts as empty, and a throwable adds a newline and its stack trace: msg
        // "failed" with tr gives "failed\n" followed by the trace.
        String text = (msg == null ? "" : msg) + (tr == null ? "" : "\n" + Log.getStackTraceString(tr));
        String logTag = tag == null ? defaultTag : tag;
        if (print && open) {
            Log.println(priority, logTag, text);
        }
        if (write && writeToFile && initialized) {
            // The time stamp is taken here, at the call, not by LogFileManager.
            LogFileManager.getInstance().writeLogToFile(new LogInfo(System.currentTimeMillis(), priority, logTag, text), false);
        }
    }

    public static void v(boolean write, boolean print, String tag, Throwable tr, String msg) {
        log(Log.VERBOSE, write, print, tag, tr, msg);
    }

    public static void d(boolean write, boolean print, String tag, Throwable tr, String msg) {
        log(Log.DEBUG, write, print, tag, tr, msg);
    }

    public static void i(boolean write, boolean print, String tag, Throwable tr, String msg) {
        log(Log.INFO, write, print, tag, tr, msg);
    }

    public static void w(boolean write, boolean print, String tag, Throwable tr, String msg) {
        log(Log.WARN, write, print, tag, tr, msg);
    }

    public static void e(boolean write, boolean print, String tag, Throwable tr, String msg) {
        log(Log.ERROR, write, print, tag, tr, msg);
    }

    public static void wtf(boolean write, boolean print, String tag, Throwable tr, String msg) {
        log(Log.ASSERT, write, print, tag, tr, msg);
    }

    public static void v(String msg) {
        v(true, true, null, null, msg);
    }

    public static void v(String tag, String msg, Object... args) {
        // String.format runs only when args are given, so a message containing % with no args is
        // logged as is; the d, i, w and e forms below do the same.
        v(true, true, tag, null, args.length == 0 ? msg : String.format(msg, args));
    }

    public static void d(String msg) {
        d(true, true, null, null, msg);
    }

    public static void d(String tag, String msg, Object... args) {
        d(true, true, tag, null, args.length == 0 ? msg : String.format(msg, args));
    }

    /**
     * Logs just the throwable's stack trace under the default tag, since the message is empty.
     */
    public static void d(Throwable tr) {
        d(true, true, null, tr, "");
    }

    public static void i(String msg) {
        i(true, true, null, null, msg);
    }

    public static void i(String tag, String msg, Object... args) {
        i(true, true, tag, null, args.length == 0 ? msg : String.format(msg, args));
    }

    public static void w(String msg) {
        w(true, true, null, null, msg);
    }

    public static void w(String tag, String msg, Object... args) {
        w(true, true, tag, null, args.length == 0 ? msg : String.format(msg, args));
    }

    public static void e(String msg) {
        e(true, true, null, null, msg);
    }

    public static void e(String tag, String msg, Object... args) {
        e(true, true, tag, null, args.length == 0 ? msg : String.format(msg, args));
    }

    public static void w(Throwable tr) {
        w(true, true, null, tr, "");
    }

    public static void e(Throwable tr) {
        e(true, true, null, tr, "");
    }

    /**
     * Unlike e(Throwable), this keeps a tag and a message next to the trace.
     */
    public static void e(String tag, Throwable tr, String msg) {
        e(true, true, tag, tr, msg);
    }

    /** write chooses whether the line also goes to the log file. */
    public static void v(boolean write, String msg) {
        v(write, true, null, null, msg);
    }

    public static void v(boolean write, String tag, String msg) {
        v(write, true, tag, null, msg);
    }

    /** write chooses whether the line also goes to the log file. */
    public static void d(boolean write, String msg) {
        d(write, true, null, null, msg);
    }

    public static void d(boolean write, String tag, String msg) {
        d(write, true, tag, null, msg);
    }

    /** write chooses whether the line also goes to the log file. */
    public static void i(boolean write, String msg) {
        i(write, true, null, null, msg);
    }

    public static void i(boolean write, String tag, String msg) {
        i(write, true, tag, null, msg);
    }

    /** write chooses whether the line also goes to the log file. */
    public static void w(boolean write, String msg) {
        w(write, true, null, null, msg);
    }

    public static void w(boolean write, String tag, String msg) {
        w(write, true, tag, null, msg);
    }

    /** write chooses whether the line also goes to the log file. */
    public static void e(boolean write, String msg) {
        e(write, true, null, null, msg);
    }

    public static void e(boolean write, String tag, String msg) {
        e(write, true, tag, null, msg);
    }

    /**
     * A trace-only error line, like e(Throwable), except that the caller chooses whether it goes
     * to the file.
     */
    public static void e(boolean write, Throwable tr) {
        e(write, true, null, tr, "");
    }
}
