/*
 * Detects silence from a peer. start arms a timer that checks once a second whether more than ten
 * seconds have passed since the last recorded activity, and recordActivity moves that time
 * forward. On timeout, the time is zeroed, the timer is cancelled and the listener is called
 * outside the lock.
 */
package com.brirotro.sdk.reboot;

import com.brirotro.sdk.log3.LogTool;
import java.util.Timer;
import java.util.TimerTask;

public class NoResponseChecker {

    public interface TimeoutListener {
        void onTimeout();
    }

    private static final long CHECK_INTERVAL_MS = 1000;
    private static final long NO_RESPONSE_TIMEOUT_MS = 10_000;

    public long lastResponseTime = 0L;
    public TimeoutListener listener;
    public Timer timer;
    public TimerTask timerTask;

    public void stop() { resetAndCancel(); }

    /**
     * Cancels any earlier timer first, because a cancelled Timer cannot be reused. The clock is
     * set to now so the first check does not fire at once.
     */
    public synchronized void start(TimeoutListener listener) {
        cancelAll();
        this.timer = new Timer();
        this.listener = listener;
        this.lastResponseTime = System.currentTimeMillis();
        scheduleCheck();
    }

    public synchronized void recordActivity() { this.lastResponseTime = System.currentTimeMillis(); }

    public final void checkTimeout() {
        TimeoutListener fired = null;
        synchronized (this) {
            long elapsed = System.currentTimeMillis() - lastResponseTime;
            // Zero means stopped or already timed out, so a tick racing with stop stays silent.
            // Example: activity at 1000 ms and a check at 11001 ms give 10001, which is above
            // 10000, so it times out.
            if (lastResponseTime != 0 && elapsed > NO_RESPONSE_TIMEOUT_MS) {
                LogTool.logError(RebootConfig.TAG, "[check no response state]--------------time--out-----------");
                resetAndCancel();
                fired = listener;
            }
        }
        // The listener runs after the lock is released, so it may safely call start or stop.
        if (fired != null) fired.onTimeout();
    }

    public final void cancelAll() { cancelTasks(); }

    public final void cancelTasks() {
        if (timerTask != null) timerTask.cancel();
        if (timer != null) timer.cancel();
    }

    public final synchronized void resetAndCancel() {
        lastResponseTime = 0;
        cancelTasks();
    }

    /** 每秒检查一次是否超时无响应 */
    public final void scheduleCheck() {
        timerTask = new TimerTask() {
            @Override public void run() { checkTimeout(); }
        };
        // Delay 0 runs the first check immediately, then one every 1000 ms.
        timer.schedule(timerTask, 0, CHECK_INTERVAL_MS);
    }
}
