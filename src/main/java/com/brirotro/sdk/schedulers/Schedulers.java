package com.brirotro.sdk.schedulers;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.Scheduler;
import io.reactivex.internal.schedulers.ComputationScheduler;
import io.reactivex.internal.schedulers.ExecutorScheduler;
import io.reactivex.internal.schedulers.IoScheduler;
import io.reactivex.internal.schedulers.NewThreadScheduler;
import io.reactivex.internal.schedulers.SchedulerPoolFactory;
import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.internal.schedulers.TrampolineScheduler;

import io.reactivex.annotations.Experimental;
import io.reactivex.annotations.NonNull;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

/**
 * Holds the shared Scheduler instances returned by {@link #single()},
 * {@link #computation()}, {@link #io()}, {@link #newThread()} and {@link #trampoline()}.
 */
public final class Schedulers {

    /**
     * The shared single {@link Scheduler}.
     */
    @NonNull
    public static final Scheduler single;

    /**
     * The computation {@link Scheduler}.
     */
    @NonNull
    public static final Scheduler computation;

    /**
     * The IO {@link Scheduler}.
     */
    @NonNull
    public static final Scheduler io;

    /**
     * The {@link Scheduler} that runs its tasks on the caller thread.
     */
    @NonNull
    public static final Scheduler trampoline;

    /**
     * The new-thread Scheduler.
     */
    @NonNull
    public static final Scheduler newThread;

    static {
        // Each Callable defers creation to its holder class, which the JVM initialises only on
        // first access.
        single = RxJavaPlugins.initSingleScheduler(new SingleCallable());

        computation = RxJavaPlugins.initComputationScheduler(new ComputationCallable());

        io = RxJavaPlugins.initIoScheduler(new IoCallable());

        // Trampoline is stored directly and never passed through an RxJavaPlugins init hook.
        trampoline = TrampolineScheduler.instance();

        newThread = RxJavaPlugins.initNewThreadScheduler(new NewThreadCallable());
    }

    /**
     * Always throws; this class has no instances.
     *
     * @throws IllegalStateException upon instantiation
     */
    public Schedulers() {
        // This constructor is public but always throws, so no instance can be created.
        throw new IllegalStateException("No instances!");
    }

    /**
     * Returns the computation Scheduler, as passed through the plugins.
     *
     * @return the computation Scheduler
     */
    @NonNull
    public static Scheduler computation() {
        // Resolved through RxJavaPlugins on every call, so the result can differ from the stored
        // field.
        return RxJavaPlugins.onComputationScheduler(computation);
    }

    /**
     * Wraps an Executor and exposes it as a Scheduler whose workers are not interruptible.
     *
     * @param executor the Executor to wrap
     * @return the new Scheduler wrapping the Executor
     */
    @NonNull
    public static Scheduler fromExecutor(@NonNull Executor executor) {
        // Passes false, so the workers of the new Scheduler are not interruptible.
        return new ExecutorScheduler(executor, false);
    }

    /**
     * Wraps an Executor and exposes it as a Scheduler.
     *
     * @param executor            the Executor to wrap
     * @param interruptibleWorker whether the workers of the Scheduler are interruptible
     * @return the new Scheduler wrapping the Executor
     */
    @Experimental
    @NonNull
    public static Scheduler fromExecutorInterruptible(@NonNull Executor executor, boolean interruptibleWorker) {
        return new ExecutorScheduler(executor, interruptibleWorker);
    }

    /**
     * Returns the IO Scheduler, as passed through the plugins.
     *
     * @return the IO Scheduler
     */
    @NonNull
    public static Scheduler io() {
        return RxJavaPlugins.onIoScheduler(io);
    }

    /**
     * Returns the new-thread Scheduler, as passed through the plugins.
     *
     * @return the new-thread Scheduler
     */
    @NonNull
    public static Scheduler newThread() {
        return RxJavaPlugins.onNewThreadScheduler(newThread);
    }

    /**
     * Shuts down the standard Scheduler instances and the scheduler pool.
     */
    public static void shutdown() {
        // Goes through the accessors, so any plugin-substituted scheduler is the one shut down.
        // The shared pool is shut down last.
        computation().shutdown();
        io().shutdown();
        newThread().shutdown();
        single().shutdown();

        trampoline().shutdown();

        SchedulerPoolFactory.shutdown();
    }

    /**
     * Returns the shared single Scheduler, as passed through the plugins.
     *
     * @return the single Scheduler
     */
    @NonNull
    public static Scheduler single() {
        return RxJavaPlugins.onSingleScheduler(single);
    }

    /**
     * Starts the standard Scheduler instances and the scheduler pool.
     */
    public static void start() {
        // Mirrors shutdown: the schedulers start first and the shared pool starts last.
        computation().start();
        io().start();
        newThread().start();
        single().start();
        trampoline().start();

        SchedulerPoolFactory.start();
    }

    /**
     * Returns the Scheduler that runs its tasks on the current thread.
     *
     * @return the trampoline Scheduler
     */
    @NonNull
    public static Scheduler trampoline() {
        // Returns the field directly. No plugin hook applies to trampoline.
        return trampoline;
    }

    /**
     * Holds the lazy-initialized Scheduler instance for {@link Schedulers#single()}.
     */
    public static final class SingleHolder {

        /**
         * The singleton instance.
         */
        public static final Scheduler INSTANCE = new SingleScheduler();
    }

    /**
     * Holds the lazy-initialized Scheduler instance for {@link Schedulers#computation()}.
     */
    public static final class ComputationHolder {

        /**
         * The singleton instance.
         */
        public static final Scheduler INSTANCE = new ComputationScheduler();
    }

    /**
     * Holds the lazy-initialized Scheduler instance for {@link Schedulers#io()}.
     */
    public static final class IoHolder {

        /**
         * The singleton instance.
         */
        public static final Scheduler INSTANCE = new IoScheduler();
    }


    /**
     * Holds the lazy-initialized Scheduler instance for {@link Schedulers#newThread()}.
     */
    public static final class NewThreadHolder {

        /**
         * The singleton instance.
         */
        public static final Scheduler INSTANCE = new NewThreadScheduler();
    }

    /**
     * Provides the computation {@link Scheduler}.
     */
    public static final class ComputationCallable implements Callable<Scheduler> {

        @Override
        public Scheduler call() throws Exception {
            return ComputationHolder.INSTANCE;
        }
    }

    /**
     * Provides the shared single {@link Scheduler}.
     */
    public static final class SingleCallable implements Callable<Scheduler> {
        @Override
        public Scheduler call() throws Exception {
            return SingleHolder.INSTANCE;
        }
    }


    /**
     * Provides the IO {@link Scheduler}.
     */
    public static final class IoCallable implements Callable<Scheduler> {

        @Override
        public Scheduler call() throws Exception {
            return IoHolder.INSTANCE;
        }
    }

    /**
     * Provides the new-thread {@link Scheduler}.
     */
    public static final class NewThreadCallable implements Callable<Scheduler> {

        @Override
        public Scheduler call() throws Exception {
            return NewThreadHolder.INSTANCE;
        }
    }
}
