/*
 * Lazily created singleton that writes each message to the Android log. The message is prefixed
 * with the package name of the first context passed in, and its severity number is mapped to a log
 * priority.
 */
package com.ralvenex.myco.eventlog;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Writes entries into the handset's system event log. Severities: 2 error, 3 warning, 4 info,
 * 5 verbose.
 */
public final class AscomEventLog
{
    private static final String LOG_TAG = "AscomEventLog";

    private static AscomEventLog sInstance;

    private final String mPackageName;

    private AscomEventLog(@NonNull final Context context)
    {
        mPackageName = context.getPackageName();
    }

    @NonNull
    public static synchronized AscomEventLog getInstance(@NonNull final Context context)
    {
        if (sInstance == null)
        {
            // Only the first caller's context is used, and later contexts are ignored.
            sInstance = new AscomEventLog(context);
        }
        return sInstance;
    }

    public void logError(@NonNull final String message)
    {
        logSession(LOG_TAG, 2, message);
    }

    public void logSession(@NonNull final String tag, final int severity, @NonNull final String message)
    {
        final int priority;
        // 2, 3 and 4 map to ERROR, WARN and INFO. Any other value, such as 5 or 7, logs as
        // VERBOSE.
        switch (severity)
        {
            case 2:
                priority = Log.ERROR;
                break;
            case 3:
                priority = Log.WARN;
                break;
            case 4:
                priority = Log.INFO;
                break;
            default:
                priority = Log.VERBOSE;
        }
        // For package "a.b" and message "x", the logged text is "a.b: x".
        Log.println(priority, tag, mPackageName + ": " + message);
    }
}
