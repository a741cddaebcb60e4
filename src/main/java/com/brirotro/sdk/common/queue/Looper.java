package com.brirotro.sdk.common.queue;

/**
 * One message queue a thread: prepare() makes the calling thread's looper, loop() hands the
 * queue's messages to their handlers as they come due, until quit().
 */
public class Looper {
    private static final ThreadLocal<Looper> threadLooper = new ThreadLocal<>();

    final MessageQueue queue = new MessageQueue();

    public static void prepare() {
        if (threadLooper.get() == null) {
            threadLooper.set(new Looper());
        }
    }

    public static Looper myLooper() {
        return threadLooper.get();
    }

    public static void loop() {
        Looper looper = myLooper();
        Message message;
        while ((message = looper.queue.next()) != null) {
            message.target.dispatchMessage(message);
        }
    }

    public void quit() {
        queue.quit(false);
    }
}
