package com.brirotro.sdk.schedulers;

import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.internal.disposables.EmptyDisposable;
import com.brirotro.sdk.util3.ObjectUtils2;
import io.reactivex.Scheduler;

import io.reactivex.annotations.NonNull;

import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Scheduler with a virtual clock; queued tasks run only when the clock is advanced
 * or triggered manually.
 */
public final class TestScheduler extends Scheduler {

    /**
     * The queued tasks, ordered by time and then by sequence number.
     */
    public final Queue<TimedRunnable> timedTasks = new PriorityBlockingQueue<TimedRunnable>(11);

    /**
     * The order counter. Makes sure if two TimedRunnables have the same time,
     * they get executed in a defined order.
     */
    public long sequence;

    /**
     * The virtual time in nanoseconds.
     */
    public volatile long virtualTime;

    /**
     * Creates a new TestScheduler with 0 initial virtual time.
     */
    public TestScheduler() {
    }

    /**
     * Creates a new TestScheduler with the given initial virtual time.
     *
     * @param delayTime the initial virtual time
     * @param unit    the unit of measure of {@code delayTime}
     */
    public TestScheduler(long delayTime, TimeUnit unit) {
        // Virtual time is kept in nanoseconds. For example, (2, SECONDS) gives 2000000000.
        this.virtualTime = unit.toNanos(delayTime);
    }

    @NonNull
    @Override
    public Scheduler.Worker createWorker() {
        return new TestWorker();
    }

    @Override
    public long now(@NonNull TimeUnit unit) {
        // Conversion truncates, so 1500000 ns reads as 1 ms.
        return unit.convert(virtualTime, TimeUnit.NANOSECONDS);
    }

    /**
     * Moves the Scheduler's time forward by the given amount.
     *
     * @param delayTime the amount of time to move the virtual clock
     * @param unit    the unit of measure of {@code delayTime}
     */
    public void advanceTimeBy(long delayTime, TimeUnit unit) {
        // Relative step. From 1 s, advancing by 500 ms targets 1500000000 ns.
        long nextTime = virtualTime + unit.toNanos(delayTime);
        advanceTimeTo(nextTime, TimeUnit.NANOSECONDS);
    }

    /**
     * Runs the tasks due up to the given time and then sets the virtual time to it.
     *
     * @param delayTime the absolute time to move the current virtual time to
     * @param unit    the unit of measure of {@code delayTime}
     */
    public void advanceTimeTo(long delayTime, TimeUnit unit) {
        long targetTime = unit.toNanos(delayTime);
        triggerUntil(targetTime);
    }

    /**
     * Runs the tasks due at or before the current virtual time.
     */
    public void triggerActions() {
        triggerUntil(virtualTime);
    }

    /**
     * Runs tasks in due order up to the target. Tasks queued by a running task also run in this
     * call if they are due, because the head of the queue is checked again on each pass. While a
     * task runs, now() reports that task's due time.
     */
    public final void triggerUntil(long targetTimeInNanoseconds) {
        while (true) {
            TimedRunnable current = timedTasks.peek();
            if (current == null) {
                break;
            }

            long workTime = current.time;
            if (workTime > targetTimeInNanoseconds) {
                break;
            }

            // tasks scheduled without delay (time 0) leave the clock where it is
            virtualTime = workTime == 0 ? virtualTime : workTime;

            // The task is removed before it runs, so a task that throws or reschedules itself is
            // not run twice.
            timedTasks.remove(current);
            // Tasks from a disposed worker are dropped without running.
            if (!current.worker.disposed) {
                current.run.run();
            }
        }
        // After all due tasks have run, the clock lands exactly on the target.
        virtualTime = targetTimeInNanoseconds;
    }

    /**
     * Scheduled task with its due time.
     */
    public static final class TimedRunnable implements Comparable<TimedRunnable> {

        public final long time;

        public final Runnable run;

        public final TestWorker worker;

        public final long count;

        public TimedRunnable(TestWorker worker, long time, Runnable run, long count) {
            this.time = time;
            this.run = run;
            this.worker = worker;
            this.count = count;
        }

        @Override
        public String toString() {
            return String.format("TimedRunnable(time = %d, run = %s)", time, run.toString());
        }

        /**
         * Equal due times fall back to the sequence count, so tasks scheduled at the same time run
         * in the order they were scheduled.
         */
        @Override
        public int compareTo(TimedRunnable o) {
            if (time == o.time) {
                return ObjectUtils2.compareLongs(count, o.count);
            }
            return ObjectUtils2.compareLongs(time, o.time);
        }

    }

    /**
     * Disposing only sets a flag. Queued tasks stay in the queue and are skipped when they come
     * due.
     */
    public final class TestWorker extends Worker {

        public volatile boolean disposed;

        @Override
        public void dispose() {
            disposed = true;
        }

        @Override
        public long now(@NonNull TimeUnit unit) {
            return TestScheduler.this.now(unit);
        }

        @NonNull
        @Override
        public Disposable schedule(@NonNull Runnable action) {
            if (disposed) {
                return EmptyDisposable.INSTANCE;
            }

            // Due time 0 sorts before every delayed task and runs on the next trigger without
            // moving the clock.
            TimedRunnable timedAction = new TimedRunnable(this, 0, action, sequence++);
            timedTasks.add(timedAction);
            return Disposables.fromRunnable(new RemoveTask(timedAction));
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        @NonNull
        @Override
        public Disposable schedule(@NonNull Runnable action, long delayTime, @NonNull TimeUnit unit) {
            if (disposed) {
                return EmptyDisposable.INSTANCE;
            }

            // The due time is absolute. At virtual time 2 s, a 500 ms delay is due at 2500000000
            // ns.
            TimedRunnable timedAction = new TimedRunnable(this, virtualTime + unit.toNanos(delayTime), action, sequence++);
            timedTasks.add(timedAction);
            return Disposables.fromRunnable(new RemoveTask(timedAction));
        }
        /**
         * Disposing the returned Disposable removes just this one task from the queue.
         */
        public final class RemoveTask implements Runnable {
            public final TestScheduler.TimedRunnable task;

            public RemoveTask(TestScheduler.TimedRunnable task) {
                this.task = task;
            }

            @Override
            public void run() {
                timedTasks.remove(task);
            }
        }
    }

}
