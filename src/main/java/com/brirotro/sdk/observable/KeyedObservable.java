package com.brirotro.sdk.observable;

import com.brirotro.sdk.reactive.Observable2;

import io.reactivex.annotations.Nullable;

public abstract class KeyedObservable<K, T> extends Observable2<T> {

    /**
     * Fixed at construction and may be null.
     */
    public final K key;

    public KeyedObservable(@Nullable K key) {
        this.key = key;
    }


    @Nullable
    public K getKey() {
        return key;
    }
}
