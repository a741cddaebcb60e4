package com.brirotro.sdk.report;

import androidx.annotation.Keep;

/**
 * One heart-rate band of a daily report, low and high bounds inclusive: the AF episodes whose
 * average rate falls in it and their total duration, and the time and share of the recording spent
 * in it.
 */
@Keep
public class HRRangeModel {
    public final int low;
    public final int high;
    public int AFEpisode;
    public long AFDuration;
    public long HRDuration;
    public float HRPercentage;

    public HRRangeModel(int low, int high) {
        this.low = low;
        this.high = high;
    }
}
