/*
 * Measures time from a stored start in epoch milliseconds; the start is volatile, so a value set
 * on one thread is seen by readers on others. Example: start 1000 and timeMillis 1500 give 500.
 * Before any start is set it is 0, so getElapsedMillis returns the current epoch time.
 */
package com.brirotro.sdk.util5;

public final class ElapsedTimerImpl implements ElapsedTimer {
    public volatile long startMillis;

    @Override
    public long getElapsedMillis() {
        return System.currentTimeMillis() - this.startMillis;
    }

    @Override
    public void setStartMillis(long value) {
        this.startMillis = value;
    }

    @Override
    public long getElapsedMillisAt(long timeMillis) {
        return timeMillis - this.startMillis;
    }

    @Override
    public void reset(long value) {
        // Does exactly what setStartMillis does.
        this.startMillis = value;
    }
}
