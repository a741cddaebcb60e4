package com.brirotro.sdk.gatt2;

import android.os.Handler;

import com.brirotro.sdk.log4.EventType;
import com.brirotro.sdk.log4.LogInfo;
import com.brirotro.sdk.log4.LogRecorder;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Per-device queue of GATT operations. Operations run one at a time on the device's handler: the
 * next queued message is handed to the callback, which queues it again while it is performed,
 * once the current one is completed. A message that gets no completion in time is reported as
 * timed out and dropped.
 */
public class GattManager extends LogRecorder {

    public static final long TASK_TIMEOUT_MS = 10_000L;

    private final String address;
    private final Handler handler;
    private final GattCallback callback;
    private final LinkedList<GattMessage> queue = new LinkedList<>();
    private final TimeoutTask timeoutTask = new TimeoutTask(this);
    private GattMessage current;

    public GattManager(String address, Handler handler, GattCallback callback) {
        this.address = address;
        this.handler = handler;
        this.callback = callback;
    }

    public synchronized void start() {
        drain();
    }

    public Queue<GattMessage> getQueue() {
        return queue;
    }

    public synchronized GattMessage current() {
        return current;
    }

    public synchronized GattMessage peek(boolean remove) {
        return remove ? queue.poll() : queue.peek();
    }

    public synchronized void enqueue(GattMessage message) {
        if (message != null) {
            queue.add(message);
        }
    }

    /** Runs the next queued message unless one is still running. */
    public synchronized void drain() {
        if (current != null || queue.isEmpty()) {
            return;
        }
        final GattMessage next = queue.poll();
        current = next;
        handler.removeCallbacks(timeoutTask);
        handler.postDelayed(timeoutTask, TASK_TIMEOUT_MS);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.deliver(next);
            }
        });
    }

    /** Ends the running message (when it is the given one) and runs the next. */
    public synchronized void complete(GattMessage message) {
        if (current == null || (message != null && message != current)) {
            return;
        }
        // The callback re-queues the message it runs (GattEventDispatcher.deliver), so it leaves
        // the queue here.
        queue.remove(current);
        current = null;
        handler.removeCallbacks(timeoutTask);
        drain();
    }

    public void handleTimeout(GattMessage message) {
        complete(message);
    }

    public static Queue<GattMessage> getPendingTasks(GattManager manager) {
        return manager.queue;
    }

    public static GattManager getHandler(GattManager manager) {
        return manager;
    }

    public static GattMessage getCurrentTask(GattManager manager) {
        return manager.current();
    }

    public static String getTag(GattManager manager) {
        return manager.address;
    }

    public static LogInfo buildLogEntry(GattManager manager, String mac, String message,
                                        EventType type, String source, boolean success) {
        return manager.newWarningLog(mac, message, type, source, success);
    }

    public static void dispatchLog(GattManager manager, LogInfo info) {
        manager.writeLog(info);
    }
}
