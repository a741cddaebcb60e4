package com.brirotro.sdk.utils;

import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.ec.b;
import com.brirotro.sdk.ec.d;
import com.brirotro.sdk.ec.e;
import com.brirotro.sdk.ec.i;
import com.brirotro.sdk.ec.j;
import com.brirotro.sdk.schedulers.vvb;
import com.brirotro.sdk.jc.vvc;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class RxTimer {

    private Map<Long, vvc> disposableMap = new ConcurrentHashMap<>();

    /**
     * 循环操作
     */
    public long interval(long time, final RxAction rxAction, j observeOnScheduler) {
        return interval(time, rxAction, observeOnScheduler, null);
    }

    /**
     * 延时一定时间
     */
    public long timer(long time, final RxAction rxAction, j subscribeOnScheduler) {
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

    public long interval(long time, final RxAction rxAction, j observeOnScheduler, j subscribeOnScheduler) {
        final long id = System.nanoTime();
        b.E2(time, TimeUnit.MILLISECONDS)
                .h5(subscribeOnScheduler == null ? vvb.vvd() : subscribeOnScheduler)
                .z3(observeOnScheduler == null ? vvb.vvd() : observeOnScheduler)
                .vva(new i<Long>() {
                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        LogUtils.e(e);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(@io.reactivex.annotations.NonNull vvc d) {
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

    public long timer(long time, final RxAction rxAction, j subscribeOnScheduler, j observeOnScheduler) {
        final long id = System.nanoTime();
        b.n6(time, TimeUnit.MILLISECONDS)
                .h5(subscribeOnScheduler == null ? vvb.vvd() : subscribeOnScheduler)
                .z3(observeOnScheduler == null ? vvb.vvd() : observeOnScheduler)
                .vva(new i<Long>() {
                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        cancel(id);
                    }

                    @Override
                    public void onComplete() {
                        cancel(id);
                    }

                    @Override
                    public void onSubscribe(@io.reactivex.annotations.NonNull vvc d) {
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


    public void cancel(long id) {
        Iterator<Map.Entry<Long, vvc>> iterator = disposableMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, vvc> entry = iterator.next();
            long key = entry.getKey();
            if (key == id) {
                vvc disposable = entry.getValue();
                if (disposable != null && !disposable.vvc()) {
                    disposable.dispose();
                }
                iterator.remove();
            }
        }
    }

    public void cancelAll() {
        Iterator<Map.Entry<Long, vvc>> iterator = disposableMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, vvc> entry = iterator.next();
            vvc disposable = entry.getValue();
            if (disposable != null && !disposable.vvc()) {
                disposable.dispose();
            }
            iterator.remove();
        }
    }

    public long schedule(Runnable runnable) {
        final long id = System.nanoTime();
        b
            .P0(new e<Object>() {
                @Override
                public void subscribe(@NotNull d<Object> emitter) throws Exception {
                    emitter.onNext(new Object());
                    emitter.onComplete();
                }
            })
            .h5(vvb.vvd())
            .z3(vvb.vvd())
            .vva(new i<Object>() {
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
                public void onSubscribe(@io.reactivex.annotations.NonNull vvc d) {
                    disposableMap.put(id, d);
                }

                @Override
                public void onNext(@io.reactivex.annotations.NonNull Object obj) {
                    runnable.run();
                }
            });

        return id;
    }


    public interface RxAction {


        void action(long number);
    }
}
