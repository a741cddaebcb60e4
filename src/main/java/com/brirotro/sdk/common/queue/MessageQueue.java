/*
 * Wraps a DelayQueue so next blocks until the head Message's delay has run out; once quit has been
 * called, or if the waiting thread is interrupted, next returns null instead.
 */
package com.brirotro.sdk.common.queue;

import java.util.concurrent.DelayQueue;

public class MessageQueue {
    DelayQueue<Message> queue = new DelayQueue<>();
    private volatile boolean mQuitting;
    public void enqueue(Message message) {
        queue.offer(message);
    }

    public Message next() {
        try {
            if (!mQuitting) {
                return queue.take();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void quit(boolean safe) {
        synchronized (this) {
            if (mQuitting) {
                return;
            }
            mQuitting = true;
        }
    }
}
