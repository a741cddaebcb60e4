/*
 * Reconnects a channel repeatedly. Each loop pass runs the parent connect-and-receive step, then
 * sleeps up to intervalSeconds on a condition that close signals. close sets the closed flag,
 * closes the channel and wakes the sleeper, so the loop ends without waiting out the interval.
 * With intervalSeconds at 30, a new pass starts about 30 seconds after startReceiving returns,
 * unless the writer is closed first.
 */
package com.brirotro.sdk.channel;

import kotlin.jvm.internal.Intrinsics;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

public final class PeriodicChannelWriter extends ChannelWriter {
    public final int intervalSeconds;
    @NotNull
    public final AtomicBoolean closed;
    @NotNull
    public final Lock lock;
    public final Condition wakeup;


    @Override
    public void close() {
        this.closed.set(true);
        super.close();

        // Condition.signal must be called while holding its lock. Because the flag is already set,
        // the woken loop sees it and exits.
        this.lock.lock();
        try {
            this.wakeup.signal();
        } finally {
            this.lock.unlock();
        }

    }

    @Override
    public void run() {
        // The flag is cleared on entry, so only a close made after run has started ends the loop.
        this.closed.set(false);
        while (!this.closed.get()) {
            // call parent implementation
            super.run();
            // bail here before going to sleep
            this.lock.lock();
            try {
                // Close signals under this same lock, so it cannot signal between this check and
                // the await, and its wakeup is never lost.
                if (this.closed.get()) {
                    break;
                }
                this.wakeup.await(intervalSeconds, TimeUnit.SECONDS);
            } catch (@NotNull InterruptedException ex) {
                // Do nothing. Allow the loop to continue
                // before calling the interval based
                // connect value.
            } finally {
                this.lock.unlock();
            }
        }
    }


    public PeriodicChannelWriter(int intervalSeconds, @NotNull Channel channel) {
        super(channel);
        Intrinsics.checkParameterIsNotNull(channel, "channel");
        this.intervalSeconds = intervalSeconds;
        this.closed = new AtomicBoolean(false);
        this.lock = new ReentrantLock();
        this.wakeup = lock.newCondition();
    }

}
