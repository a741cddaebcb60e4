/*
 * Declares scheduling of delayed Runnables plus start, stop and removal of pending work.
 */
package com.brirotro.sdk.connect;

public interface DelayedTaskRunner {
    void removeAll();

    void postDelayed(Runnable runnable, long delayMs);

    void scheduleDelayed(Runnable runnable, long delayMs);

    void runDelayed(Runnable runnable, long delayMs);

    void start();

    void stop();
}
