/*
 * Keeps PendingPost items in a FIFO linked list chained through their next field, with every
 * method synchronized on the queue; enqueue appends at the tail and wakes waiters, while poll
 * takes from the head.
 */
package com.brirotro.sdk.common.eventbus;

/**
 * 待发送的事件队列.
 */
final class PendingPostQueue {
    private PendingPost head;
    private PendingPost tail;

    public PendingPostQueue() {}

    /**
     * 入队.
     * @param pendingPost 待发送的事件
     */
    public synchronized void enqueue(PendingPost pendingPost) {
        if (pendingPost == null) {
            throw new NullPointerException("null cannot be enqueued");
        }
        if (tail != null) {
            tail.next = pendingPost;
            tail = pendingPost;
        } else if (head == null) {
            head = tail = pendingPost;
        } else {
            throw new IllegalStateException("Head present, but no tail");
        }
        notifyAll();
    }

    /**
     * 出队.
     * @return 待发送的事件
     */
    public synchronized PendingPost poll() {
        PendingPost pendingPost = head;
        if (head != null) {
            head = head.next;
            if (head == null) {
                tail = null;
            }
        }
        return pendingPost;
    }

    /**
     * 出队，如果为null，线程阻塞等待指定时长，然后再出队返回.
     * @param maxMillisToWait
     * @return 待发送的事件，或null
     * @throws InterruptedException
     */
    public synchronized PendingPost poll(int maxMillisToWait) throws InterruptedException {
        // Waits only when the queue is empty; wait releases the monitor so enqueue can add an item
        // and call notifyAll, but on timeout or a spurious wakeup the follow-up poll still returns
        // null.
        if (head == null) {
            wait(maxMillisToWait);
        }
        return poll();
    }
}
