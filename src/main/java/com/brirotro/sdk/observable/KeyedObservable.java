/*
 * Observable carrying a key, possibly null, that is fixed at construction and read back through
 * `getKey`.
 */
package com.brirotro.sdk.observable;

import io.reactivex.Observable;

import io.reactivex.annotations.Nullable;

public abstract class KeyedObservable<K, T> extends Observable<T> {

    public final K key;

    public KeyedObservable(@Nullable K key) {
        this.key = key;
    }


    @Nullable
    public K getKey() {
        return key;
    }
}
