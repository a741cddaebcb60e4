/*
 * Immutable pair of a stream type and a counter value. equals and hashCode use both fields, so two
 * instances are equal only when the type and the counter both match.
 */
package com.quasanix.android.gaphandler.models;

/**
 * It is a class, to store counters for particular data stream.
 */
public class LastCounter {
    private final int streamType;
    private final long counter;

    public LastCounter(int streamType, long counter) {
        this.streamType = streamType;
        this.counter = counter;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LastCounter that = (LastCounter) o;

        if (getStreamType() != that.getStreamType()) return false;
        return getCounter() == that.getCounter();

    }

    public long getCounter() {
        return counter;
    }

    public int getStreamType() {
        return streamType;
    }

    @Override
    public int hashCode() {
        int result = getStreamType();
        result = 31 * result + (int) (getCounter() ^ (getCounter() >>> 32));
        return result;
    }
}
