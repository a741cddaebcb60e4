/*
 * Base for observables that adds take, share, replay and timeout builders over `Observable2`. Each
 * builder wraps this source in an `ObservableTake` or `ObservableMulticast` and passes it through
 * `RxPlugins.onAssembly`. Subclasses supply `subscribeActual`, which the non-positive take path
 * and `blockingFirstSubscribe` call directly. `replay`, `replayTimed`, `timeoutAfter` and
 * `timeoutAfterOn` all go through `replayScheduled`, which checks the arguments first.
 */
package com.brirotro.sdk.observable;

import com.brirotro.sdk.disposables.Disposable;
import com.brirotro.sdk.functions.Consumer;
import com.brirotro.sdk.helpers.Functions;
import com.brirotro.sdk.util3.ObjectUtils2;
import com.brirotro.sdk.observers.FirstItemConsumer;
import com.brirotro.sdk.operators.ObservableMulticast;
import com.brirotro.sdk.operators.ObservableTake;
import com.brirotro.sdk.plugins.RxPlugins;
import com.brirotro.sdk.reactive.Observable2;
import com.brirotro.sdk.reactive.Scheduler;
import com.brirotro.sdk.schedulers.Schedulers;

import io.reactivex.annotations.CheckReturnValue;
import io.reactivex.annotations.NonNull;
import io.reactivex.annotations.SchedulerSupport;

import java.util.concurrent.TimeUnit;

/**
 * @param <T> the value type
 */
public abstract class AbstractObservable<T> extends Observable2<T> {
    @NonNull
    public Observable2<T> take1() {
        return take(1);
    }

    @NonNull
    public Observable2<T> take(final int count) {
        // Same as `takeWithCallback` with a consumer that does nothing.
        return takeWithCallback(count, Functions.emptyConsumer());
    }

    @NonNull
    public Observable2<T> takeWithCallback(final int count, @NonNull Consumer<? super Disposable> consumer) {
        // A count of 0 or less builds no take operator: it subscribes right away with the given
        // consumer and returns this source wrapped by `RxPlugins.wrapObservable`. E.g. `take(0)`
        // calls `subscribeActual` now, while `take(3)` only builds an `ObservableTake` and makes
        // no `subscribeActual` call here.
        if (count <= 0) {
            subscribeActual(consumer);
            return RxPlugins.wrapObservable(this);
        }
        return RxPlugins.onAssembly(new ObservableTake<T>(this, count, consumer));
    }

    /**
     * Subscribes a `FirstItemConsumer` and returns whatever its `disposable` field holds as soon
     * as `subscribeActual` returns.
     */
    public final Disposable blockingFirstSubscribe() {
        FirstItemConsumer firstItemConsumer = new FirstItemConsumer();
        subscribeActual(firstItemConsumer);
        return firstItemConsumer.disposable;
    }


    public abstract void subscribeActual(@NonNull Consumer<? super Disposable> observer);

    @CheckReturnValue
    @SchedulerSupport("none")
    @NonNull
    public Observable2<T> share() {
        return RxPlugins.onAssembly(new ObservableMulticast<T>(this));
    }

    @CheckReturnValue
    @SchedulerSupport("none")
    public final Observable2<T> replay(final int bufferSize) {
        // Size-limited replay with no time limit: 0 nanoseconds on the trampoline scheduler.
        return replayScheduled(bufferSize, 0L, TimeUnit.NANOSECONDS, Schedulers.trampoline());
    }

    @CheckReturnValue
    @SchedulerSupport("io.reactivex:computation")
    public final Observable2<T> replayTimed(final int bufferSize, final long time, final TimeUnit unit) {
        return replayScheduled(bufferSize, time, unit, Schedulers.single());
    }


    @CheckReturnValue
    @SchedulerSupport("custom")
    public final Observable2<T> replayScheduled(final int bufferSize, final long time, final TimeUnit unit, final Scheduler scheduler) {
        // `bufferSize` must be positive and `unit` and `scheduler` non-null; the checks run before
        // any operator is built, so `replay`, `replayTimed` and both timeout builders inherit
        // them.
        ObjectUtils2.requirePositiveInt(bufferSize, "subscriberCount");
        ObjectUtils2.requireNonNull(unit, "unit is null");
        ObjectUtils2.requireNonNull(scheduler, "scheduler is null");
        return RxPlugins.onAssembly(new ObservableMulticast<T>(this, bufferSize, time, unit, scheduler));
    }


    @CheckReturnValue
    @SchedulerSupport("io.reactivex:computation")
    public final Observable2<T> timeoutAfter(final long time, final TimeUnit unit) {
        // A timeout here is a one-item replay on the single scheduler; e.g. `timeoutAfter(5,
        // SECONDS)` equals `replayScheduled(1, 5, SECONDS, single)`.
        return replayScheduled(1, time, unit, Schedulers.single());
    }

    @CheckReturnValue
    @SchedulerSupport("custom")
    public final Observable2<T> timeoutAfterOn(final long time, final TimeUnit unit, final Scheduler scheduler) {
        return replayScheduled(1, time, unit, scheduler);
    }
}
