/*
 * Declares the operations of an item queue: adding, reading from either end, removing one or many
 * with or without deserializing, bulk reads, and upkeep such as flush, gc and close.
 */
package com.brirotro.sdk.open.queue;

import java.io.IOException;
import java.util.List;

/**
 * A disk queue of single items, oldest first.
 */
public interface IQueue<T> {

    void add(T... items) throws IOException;

    T getLatest();

    T getRear();

    T peek();

    T remove(boolean deserialize);

    List<T> peek(int count);

    List<T> remove(long count, boolean deserialize);

    void clear();

    void close();

    void flush();

    void gc();

    List<T> getAll();

    boolean isEmpty();

    List<T> peekAll();

    long size();
}
