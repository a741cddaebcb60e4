/*
 * Runs a callback on a new thread while a running flag is set, and lets other threads block until
 * it ends. The worker runs the callback while holding the shared lock, passes any Throwable to the
 * optional error handler, then clears the flag and signals the idle condition. Waiters test the
 * flag only while holding that lock, so the signal can't fall between their test and their wait.
 */
package com.brirotro.sdk.core3;

import kotlin.jvm.internal.Intrinsics;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SerialTaskRunner {
    /**
     * Held for the whole callback run, and also guards the idle condition.
     */
    public final ReentrantLock lock = new ReentrantLock();
    public final Condition idle = lock.newCondition();
    public final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * When null, failures thrown by the callback are dropped.
     */
    public Function1<? super Throwable, Unit> errorHandler;

    public final void runLocked(Function0<Unit> work) {
        Lock l = this.lock;
        l.lock();
        try {
            work.invoke();
        } finally {
            l.unlock();
        }

    }

    // Runs the work under the lock, hands failures to the error handler and clears the running flag
    public static final void runCallback(SerialTaskRunner runner, Function0<Unit> work) {
        try {
            runner.runLocked(work);
        } catch (Throwable e) {
            Function1<? super Throwable, Unit> handler = runner.errorHandler;
            if (handler != null) {
                handler.invoke(e);
            }
        } finally {
            // Runs even when the handler throws, so waiters are still woken before that exception
            // ends the worker thread.
            runner.running.set(false);
            runner.signalIdle();
        }
    }

    // Same as runCallback, but also wakes up threads waiting for the runner to become idle
    public static final void runCallbackAndSignal(SerialTaskRunner runner, Function0<Unit> work) {
        try {
            runner.runLocked(work);
        } catch (Throwable e) {
            Function1<? super Throwable, Unit> handler = runner.errorHandler;
            if (handler != null) {
                handler.invoke(e);
            }
        } finally {
            runner.running.set(false);
            runner.signalIdle();
        }
    }

    public final void startAsync(@NotNull Function0<Unit> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Set before the thread starts, so an awaitIdle call made right after this returns sees
        // the runner as busy.
        this.running.set(true);
        SerialTaskRunner runner = this;
        new Thread(() -> runCallback(runner, callback)).start();
    }

    public final void startAsyncAndSignal(@NotNull Function0<Unit> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.running.set(true);
        SerialTaskRunner runner = this;
        new Thread(() -> runCallbackAndSignal(runner, callback)).start();
    }

    public final void runWithTimeout(long ms, @NotNull Function0<Unit> callback) throws InterruptedException {
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.startAsyncAndSignal(callback);
        // Only the condition wait is bounded by ms; taking the lock inside awaitIdleFor can itself
        // block until a callback that already holds the lock returns.
        this.awaitIdleFor(ms);
    }

    public final void runAndAwait(@NotNull Function0<Unit> callback) throws InterruptedException {
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.startAsyncAndSignal(callback);

        while(this.running.get()) {
            this.awaitIdle();
        }

    }

    public final void awaitIdle() throws InterruptedException {
        Lock l = this.lock;
        l.lock();

        try {
            while(this.running.get()) {
                this.idle.await();
            }
        } finally {
            l.unlock();
        }

    }

    public final void awaitIdleFor(long ms) throws InterruptedException {
        Lock l = this.lock;
        l.lock();

        try {
            if (this.running.get()) {
                this.idle.await(ms, TimeUnit.MILLISECONDS);
            }
        } finally {
            l.unlock();
        }

    }

    public final void signalIdle() {
        // Cleared outside the lock; a waiter holding the lock either sees false first or is
        // already waiting when signalAll arrives.
        this.running.set(false);
        Lock l = this.lock;
        l.lock();

        try {
            // Condition.signalAll needs the calling thread to hold the lock.
            this.idle.signalAll();
        } finally {
            l.unlock();
        }

    }

    @Nullable
    public final Function1<Throwable, Unit> getErrorHandler() {
        return (Function1<Throwable, Unit>) this.errorHandler;
    }

    public final void setErrorHandler(@Nullable Function1<? super Throwable, Unit> handler) {
        this.errorHandler = handler;
    }

}
