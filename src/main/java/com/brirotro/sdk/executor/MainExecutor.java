/*
 * Keeps one shared instance whose Handler is bound to the main looper, so post queues each task to
 * run later on the main thread, never inline on the caller's thread.
 */
package com.brirotro.sdk.executor;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread.
 */
public class MainExecutor {

    private static final MainExecutor INSTANCE = new MainExecutor();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static MainExecutor getInstance() {
        return INSTANCE;
    }

    public void post(Runnable task) {
        handler.post(task);
    }
}
