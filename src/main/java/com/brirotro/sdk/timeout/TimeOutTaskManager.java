/*
 * Runs one-shot timeouts, each on its own java.util.Timer, and tracks them in a static map keyed
 * by an increasing integer id. schedule clears expired entries, creates a TimeOutTimer with the
 * next id, registers it and starts it; the returned id is what cancel takes. A timer becomes
 * expired when it fires, after calling its listener, or when cancelled, and expired entries are
 * dropped by removeExpired, which both schedule and a firing timer trigger. Methods reading or
 * changing the map run under the class lock.
 */
package com.brirotro.sdk.timeout;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TimeOutTaskManager {
    public static final String TAG = "TimeOutTaskManager";

    public interface TimeOutListener{
        void onTimeout();
    }

    /**
     * Shared by every timer; within this class taskCount is only incremented, so ids are not
     * reused.
     */
    public static Map<Integer, TimeOutTimer> tasks = new HashMap<>();
    public static int taskCount = 0;

    public static class TimeOutTimer extends Timer{
        public long delayMs;
        public TimeOutListener listener;

        /**
         * State moves one way, from PENDING to EXPIRED; nothing here sets it back.
         */
        public static int STATE_PENDING = 0;
        public static int STATE_EXPIRED = 1;

        public int state = STATE_PENDING;
        public int id;
        public TimerTask task;

        public TimeOutTimer(TimeOutListener listener, long delayMs, int id){
            this.listener = listener;
            this.delayMs = delayMs;
            this.id = id;
        }

        public int getState() {
            return state;
        }

        public int getId() {
            return id;
        }

        public void scheduleTask() {
            task = new TimerTask() {
                @Override
                public void run() {
                    // Stops the listener from running once cancelTask has already marked this
                    // timer expired.
                    if(state == STATE_EXPIRED){
                        return;
                    }

                    state = STATE_EXPIRED;
                    if(listener != null){
                        listener.onTimeout();
                    }

                    // Runs after the listener, on the timer's thread, so this now-expired entry is
                    // removed from the map under the class lock.
                    cleanup();
                    // Ends the Timer's thread now that this one-shot timeout has fired.
                    TimeOutTimer.this.cancel();
                }
            };
            // Timer's own schedule, which runs the task once after delayMs milliseconds on this
            // Timer's thread.
            schedule(task, delayMs);
        }

        public void cancelTask() {
            // Marks the timer expired before cancelling, so removeExpired treats it as done even
            // if the task had not run.
            state = STATE_EXPIRED;
            task.cancel();
            purge();
            cancel();

            task = null;
        }
    }

    // drops every timer that has already fired or been cancelled
    public static synchronized void removeExpired() {
        // Iterates over a copy so entries can be removed from tasks without disturbing the loop.
        Map<Integer, TimeOutTimer> copiedTasks = new HashMap<>();
        copiedTasks.putAll(tasks);

        for(Map.Entry<Integer, TimeOutTimer> entry: copiedTasks.entrySet()){
            TimeOutTimer t = entry.getValue();
            if(t != null){
                if(t.getState() == TimeOutTimer.STATE_EXPIRED){
                    tasks.remove(t.getId());
                }
            }
        }

        int ctasks = tasks.size();
    }

    public static void cleanup() {
        removeExpired();
    }

    public static synchronized int schedule(TimeOutListener listener, long delayMs) {
        removeExpired();

        taskCount++;
        // With taskCount at 3, this timer gets id 4, is stored under key 4, and 4 is returned to
        // the caller.
        TimeOutTimer t = new TimeOutTimer(listener, delayMs, taskCount);
        tasks.put(taskCount, t);
        t.scheduleTask();
        return taskCount;
    }

    public static synchronized boolean cancel(int id) {
        // Returns false for an unknown id, including one already removed after it fired.
        if(!tasks.containsKey(id)){
            return false;
        }

        TimeOutTimer t = tasks.get(id);
        if(t == null) {
            return false;
        }

        // stop counting and remove it
        t.cancelTask();

        // Removing by id here drops a cancelled timer from the map at once instead of waiting for
        // the next removeExpired.
        tasks.remove(id);

        int ctasks = tasks.size();
        return true;
    }
}
