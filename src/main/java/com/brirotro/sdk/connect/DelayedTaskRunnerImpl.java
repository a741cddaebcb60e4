package com.brirotro.sdk.connect;

import android.os.Handler;
import android.os.Looper;

/**
 * DelayedTaskRunner on the main looper. It runs from its creation; stop() drops the pending tasks
 * and refuses new ones until start().
 */
public class DelayedTaskRunnerImpl implements DelayedTaskRunner {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean running = true;

    @Override
    public void removeAll() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void postDelayed(Runnable runnable, long delayMs) {
        if (running) {
            handler.postDelayed(runnable, delayMs);
        }
    }

    @Override
    public void scheduleDelayed(Runnable runnable, long delayMs) {
        postDelayed(runnable, delayMs);
    }

    @Override
    public void runDelayed(Runnable runnable, long delayMs) {
        postDelayed(runnable, delayMs);
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
        removeAll();
    }
}
