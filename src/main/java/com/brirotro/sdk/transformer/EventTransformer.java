package com.brirotro.sdk.transformer;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.schedulers.Schedulers;

/**
 * Hands the events to one background worker: they run off the caller's thread, one at a time, in
 * order.
 */
public class EventTransformer<T> implements ObservableTransformer<T, T> {
    @Override
    public ObservableSource<T> apply(Observable<T> upstream) {
        return upstream.observeOn(Schedulers.io());
    }
}
