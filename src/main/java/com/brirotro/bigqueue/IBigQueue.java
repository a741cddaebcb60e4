package com.brirotro.bigqueue;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * A first-in first-out queue of byte arrays kept on disk.
 */
public interface IBigQueue extends Closeable {
    boolean isEmpty();

    void enqueue(byte[] data) throws IOException;

    /** Removes and returns the oldest item, or null when empty. */
    byte[] dequeue() throws IOException;

    /** Removes and returns up to count of the oldest items. */
    List<byte[]> dequeue(long count) throws IOException;

    List<byte[]> dequeueAll();

    /** Returns the oldest item without removing it, or null when empty. */
    byte[] peek() throws IOException;

    List<byte[]> peek(int count);

    List<byte[]> peekAll();

    /** The oldest item, as {@link #peek()}. */
    byte[] getFront() throws IOException;

    /** The newest item, or null when empty. */
    byte[] getRear() throws IOException;

    void removeAll() throws IOException;

    long size();

    /** Deletes the data pages that hold only removed items. */
    void gc() throws IOException;

    void flush() throws IOException;
}
