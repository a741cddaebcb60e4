package com.brirotro.sdk.open.queue;

import java.io.IOException;
import java.util.List;

/**
 * A disk queue whose entries are arrays of items: each add stores one entry.
 */
public interface IArrayQueue<T> {

    void add(T... items) throws IOException;

    T[] peek();

    T[] remove(boolean deserialize);

    List<T[]> peek(int count);

    List<T[]> remove(long count, boolean deserialize);

    void clear();

    void close();

    void flush();

    void gc();

    List<T[]> getAll();

    boolean isEmpty();

    List<T[]> peekAll();

    long size();
}
