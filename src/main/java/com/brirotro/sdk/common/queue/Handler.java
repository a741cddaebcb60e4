package com.brirotro.sdk.common.queue;

import java.util.Objects;

/**
 * Message handler Handler allows you to send message to the MessageQueue
 *
 */
public class Handler {

    Looper mLooper;
    MessageQueue queue;
    private Callback mCallback;

    public interface Callback {
        /**
         * Handle the message here.
         *
         * @param msg A {@link Message} object
         * @return True if no further handling is desired
         */
        boolean handleMessage(Message msg);
    }

    /**
     * Bound to the calling thread's looper, which Looper.prepare() must have made.
     */
    public Handler() {
        this(Looper.myLooper(), null);
    }

    /**
     * Messages go to the looper's queue. A null looper throws.
     */
    public Handler(Looper looper) {
        Objects.requireNonNull(looper);
        mCallback = null;
        mLooper = looper;
        queue = looper.queue;
    }

    public Handler(Looper looper, Callback callback) {
        mCallback = callback;
        Objects.requireNonNull(looper);
        mLooper = looper;
        queue = looper.queue;
    }


    private Message getPostMessage(Runnable runnable) {
        // A non-null callback makes dispatchMessage run the runnable instead of the Callback or
        // handleMessage.
        Message m = Message.obtain(this);
        m.callback = runnable;
        return m;
    }

    private void handleCallback(Message message) {
        message.callback.run();
    }


    /**
     * Runs the message's callback if it has one; otherwise offers it to the
     * Callback and, if not handled there, to {@link #handleMessage}.
     *
     * @param msg
     */
    public void dispatchMessage(Message msg) {
        // A posted Runnable bypasses both Callback and handleMessage. A Callback that returns true
        // keeps handleMessage from running.
        if (msg.callback != null) {
            handleCallback(msg);
        } else {
            if (mCallback != null) {
                if (mCallback.handleMessage(msg)) {
                    return;
                }
            }
            handleMessage(msg);
        }
    }

    /**
     * Does nothing by default. Subclasses override it to receive messages the Callback did not
     * consume.
     */
    public void handleMessage(Message msg) {
    }


    /**
     * Causes the Runnable r to be added to the message queue. The runnable will be run on the thread
     * to which this handler is attached.
     *
     * @param runnable
     */
    public void post(Runnable runnable) {
        sendMessage(getPostMessage(runnable));
    }

    /**
     * Causes the Runnable r to be added to the message queue, to be run after the specified
     * amount of time elapses. The runnable will be run on the thread to which this handler
     * is attached.
     *
     * @param runnable The Runnable that will be executed.
     * @param delayedTime The delay (in milliseconds) until the Runnable will be executed.
     */
    public void postDelayed(Runnable runnable, long delayedTime) {
        sendMessageDelayed(getPostMessage(runnable),delayedTime);
    }

    /**
     * Pushes a message onto the end of the message queue after all pending messages
     * before the current time. It will be received in {@link #handleMessage},
     * in the thread attached to this handler.
     *
     * @param msg
     */
    public void sendMessage(Message msg) {
        sendMessageDelayed(msg, 0);
    }

    public void sendMessageAtTime(Message msg, long uptimeMillis) {
        // when is an absolute time on the System.currentTimeMillis clock that sendMessageDelayed
        // uses, so times passed here must be on that clock.
        msg.when = uptimeMillis;
        queue.enqueue(msg);
    }


    /**
     * Enqueue a message into the message queue after all pending messages
     * before (current time + delayMillis). It will be received in
     * {@link #handleMessage},
     * in the thread attached to this handler.
     *
     * @param delayMillis The delay (in milliseconds) until the Message
     * will be delivered to {@link #handleMessage}.
     */
    public void sendMessageDelayed(Message msg, long delayMillis) {
        // A delay of 500 makes the message due at now + 500 ms. Zero or negative delays make it
        // due at once.
        sendMessageAtTime(msg, System.currentTimeMillis() + delayMillis);
    }
}
