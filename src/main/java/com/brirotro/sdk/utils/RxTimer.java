/*
 * Runs repeating, one-shot and immediate tasks on RxJava schedulers, tracking each subscription's
 * Disposable in a concurrent map under an id from System.nanoTime that the scheduling methods
 * return. cancel(id) disposes one entry and cancelAll disposes them all. One-shot timers and
 * scheduled runnables remove their own entry on completion or error, while an interval entry stays
 * until cancelled. A null scheduler falls back to Schedulers.io().
 */
package com.brirotro.sdk.utils;

import com.brirotro.sdk.common.utils.log.LogUtils;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class RxTimer {

    /**
     * Written from onSubscribe and cleared by cancel, possibly on different threads, hence the
     * concurrent map.
     */
    private Map<Long, Disposable> disposableMap = new ConcurrentHashMap<>();

    /**
     * 循环操作
     */
    public long interval(long time, final RxAction rxAction, Scheduler observeOnScheduler) {
        // The third argument is the observeOn scheduler here, while the matching timer overload
        // treats its third argument as subscribeOn.
        return interval(time, rxAction, observeOnScheduler, null);
    }

    /**
     * 延时一定时间
     */
    public long timer(long time, final RxAction rxAction, Scheduler subscribeOnScheduler) {
        return timer(time, rxAction, subscribeOnScheduler, null);
    }

    /**
     * 循环操作
     */
    public long interval(long time, final RxAction rxAction) {
        return interval(time, rxAction, null, null);
    }

    /**
     * 延时一定时间
     */
    public long timer(long time, final RxAction rxAction) {
        return timer(time, rxAction, null, null);
    }

    /**
     * Emits 0, 1, 2, … to rxAction every time milliseconds, the first after one full period. The
     * four-argument order is observeOn then subscribeOn, the reverse of timer.
     */
    public long interval(long time, final RxAction rxAction, Scheduler observeOnScheduler, Scheduler subscribeOnScheduler) {
        // Two calls in the same nanosecond would share an id, and the later Disposable would
        // replace the earlier one in the map.
        final long id = System.nanoTime();
        Observable.interval(time, TimeUnit.MILLISECONDS)
                .subscribeOn(subscribeOnScheduler == null ? Schedulers.io() : subscribeOnScheduler)
                .observeOn(observeOnScheduler == null ? Schedulers.io() : observeOnScheduler)
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        // Errors are only logged; the entry stays in the map until cancel is
                        // called.
                        LogUtils.e(e);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {
                        // RxJava delivers onSubscribe during subscribe(), so the entry exists
                        // before the id is returned and cancel works at once.
                        disposableMap.put(id, d);
                    }

                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull Long number) {

                        if (rxAction != null) {
                            rxAction.action(number);
                        }
                    }
                });
        return id;
    }

    public long timer(long time, final RxAction rxAction, Scheduler subscribeOnScheduler, Scheduler observeOnScheduler) {
        final long id = System.nanoTime();
        // Emits a single 0 after time milliseconds and completes, and onComplete removes the entry
        // through cancel.
        Observable.timer(time, TimeUnit.MILLISECONDS)
                .subscribeOn(subscribeOnScheduler == null ? Schedulers.io() : subscribeOnScheduler)
                .observeOn(observeOnScheduler == null ? Schedulers.io() : observeOnScheduler)
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        cancel(id);
                    }

                    @Override
                    public void onComplete() {
                        cancel(id);
                    }

                    @Override
                    public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {
                        disposableMap.put(id, d);
                    }

                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull Long number) {
                        if (rxAction != null) {
                            rxAction.action(number);
                        }
                    }
                });
        return id;
    }


    /**
     * Disposes and removes the entry for id, walking the entry set and removing through its
     * iterator; an unknown or already removed id does nothing.
     */
    public void cancel(long id) {
        Iterator<Map.Entry<Long, Disposable>> iterator = disposableMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Disposable> entry = iterator.next();
            long key = entry.getKey();
            if (key == id) {
                Disposable disposable = entry.getValue();
                if (disposable != null && !disposable.isDisposed()) {
                    disposable.dispose();
                }
                iterator.remove();
            }
        }
    }

    /**
     * Also stops repeating intervals, which otherwise never leave the map.
     */
    public void cancelAll() {
        Iterator<Map.Entry<Long, Disposable>> iterator = disposableMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Disposable> entry = iterator.next();
            Disposable disposable = entry.getValue();
            if (disposable != null && !disposable.isDisposed()) {
                disposable.dispose();
            }
            iterator.remove();
        }
    }

    /**
     * Runs runnable once on an io thread: the source emits one placeholder object and completes,
     * and onComplete then drops the entry. The returned id can cancel it before it runs.
     */
    public long schedule(Runnable runnable) {
        final long id = System.nanoTime();
        Observable
            .create(new ObservableOnSubscribe<Object>() {
                @Override
                public void subscribe(@NotNull ObservableEmitter<Object> emitter) throws Exception {
                    emitter.onNext(new Object());
                    emitter.onComplete();
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(new Observer<Object>() {
                @Override
                public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                    LogUtils.e(e);
                    cancel(id);
                }

                @Override
                public void onComplete() {
                    cancel(id);
                }

                @Override
                public void onSubscribe(@io.reactivex.annotations.NonNull Disposable d) {
                    disposableMap.put(id, d);
                }

                @Override
                public void onNext(@io.reactivex.annotations.NonNull Object obj) {
                    runnable.run();
                }
            });

        return id;
    }


    /**
     * Callback for timer and interval; number is RxJava's emission count, starting at 0.
     */
    public interface RxAction {


        void action(long number);
    }
}
