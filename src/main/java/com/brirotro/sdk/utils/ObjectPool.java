package com.brirotro.sdk.utils;

import java.util.ArrayDeque;
import java.util.function.Supplier;

/**
 * Reuses objects that a caller takes and hands back: getInstance gives a freed one, or a new one
 * from the factory when none is free; freeInstance keeps at most limit objects for reuse.
 */
public class ObjectPool<T> {

    private final Supplier<T> factory;
    private final int limit;
    private final ArrayDeque<T> free = new ArrayDeque<>();

    public ObjectPool(Supplier<T> factory, int limit) {
        this.factory = factory;
        this.limit = limit;
    }

    public synchronized T getInstance() {
        T instance = free.poll();
        return instance != null ? instance : factory.get();
    }

    public synchronized void freeInstance(T instance) {
        if (instance != null && free.size() < limit) {
            free.push(instance);
        }
    }
}
