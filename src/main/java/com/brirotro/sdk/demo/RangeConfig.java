package com.brirotro.sdk.demo;

import android.os.SystemClock;

/**
 * A simulated vital value that swings between {@code min} and {@code max} and back over
 * {@code periodMs}, moving in steps of {@code step}; {@code descending} starts the swing at the
 * top instead of the bottom.
 */
public final class RangeConfig {

    public final int min;
    public final int max;
    public final int step;
    public final long periodMs;
    public final boolean descending;
    private final long startMs = SystemClock.elapsedRealtime();

    public RangeConfig(int min, int max, int step, long periodMs, boolean descending) {
        this.min = min;
        this.max = max;
        this.step = step;
        this.periodMs = periodMs;
        this.descending = descending;
    }

    /** The value at this moment of the swing. */
    public int nextValue() {
        double phase = ((SystemClock.elapsedRealtime() - startMs) % periodMs) / (double) periodMs;
        double rise = phase < 0.5 ? phase * 2 : (1 - phase) * 2;
        if (descending) {
            rise = 1 - rise;
        }
        int steps = (int) Math.round(rise * (max - min) / step);
        return min + steps * step;
    }
}
