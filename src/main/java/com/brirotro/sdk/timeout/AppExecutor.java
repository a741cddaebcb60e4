package com.brirotro.sdk.timeout;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the application context that the SDK's storage and logging work with.
 */
public class AppExecutor {

    private static Context context;

    /** Keeps the application context of {@code context}. */
    public static void init(Context context) {
        AppExecutor.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /** Copies src into the start of dst, as many bytes as both hold. */
    public static void copyBytes(byte[] src, byte[] dst) {
        System.arraycopy(src, 0, dst, 0, Math.min(src.length, dst.length));
    }

    /** Runs the task on the main thread, after what the main looper already holds. */
    public static void execute(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
