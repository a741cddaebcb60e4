/*
 * Feeds each call's rri array into a native heart-rate instance while keeping a Java-side window
 * of up to ten timestamped samples to spot time gaps and all-zero stretches. init must run first
 * to obtain instanceId. On a gap, or when ten first-rri values sum to zero, the window is emptied
 * and clear_inst_next_time runs before the native calculation. clear resets native parameters;
 * destroy also releases the instance and sets instanceId back to -1.
 */
package com.brirotro.sdk.core.hr;

import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.loader.NativeLoader;

import java.util.ArrayList;
import java.util.List;

public class HRCalculator {
    public static final String TAG = "HRCalculator";
    static{
        NativeLoader.loadLibrary();
    }
    public long instanceId = -1;
    public List<RriSample> samples = new ArrayList<>();

    public HRCalculator() {
    }

    public HRResult calculate(long curTime, int[] rri) {
        HRCalculator.RriSample m = new HRCalculator.RriSample();
        m.time = curTime;
        m.rri = rri;
        // On an empty window lastTime is 0, so a first curTime of 10000 or more also counts as a
        // gap and resets the native next-time state.
        if (this.isDiscontinuous(m)) {
            LogUtils.e("HRCalculator", "instanceId(" + this.instanceId + "), discontinuous data: time = " + curTime + ", preTime = " + this.lastTime(), new Object[0]);
            this.samples.clear();
            this.clear_inst_next_time(this.instanceId);
        }
        this.samples.add(m);

        // Drops from the front, so the window keeps the ten newest samples.
        while (this.samples.size() > 10) {
            this.samples.remove(0);
        }

        // Only a full window of ten can trigger this; for example, ten samples whose rri[0] are
        // all 0 sum to 0 and reset both sides.
        if (this.isRriSumZero(this.samples)) {
            LogUtils.w("HRCalculator", "instanceId(" + this.instanceId + "), 10 seconds rri sum = 0, clear_inst_next_time", new Object[0]);
            this.samples.clear();
            this.clear_inst_next_time(this.instanceId);
        }

        return this.calculate_hr_from_rri(this.instanceId, rri);
    }

    public void clear() {
        this.samples.clear();
        this.clear_inst_params(this.instanceId);
    }

    public void destroy() {
        this.clear();
        this.releaseInstance(this.instanceId);
        this.instanceId = -1L;
    }

    public long getInstanceId() {
        return this.instanceId;
    }

    public HRResult getCurrentResult() {
        return this.getCurrentResult(this.instanceId);
    }

    public void init() {
        this.instanceId = this.newInstance();
    }

    public void releaseInstance() {
        this.releaseInstance(this.instanceId);
    }

    public final boolean isDiscontinuous(HRCalculator.RriSample m) {
        long diffTime = m.time - this.lastTime();
        return diffTime <= 0L || diffTime >= 10000L;
    }

    public final long lastTime() {
        return this.samples.size() > 0 ? this.samples.get(this.samples.size() - 1).time : 0L;
    }

    public final int sumRri(List<HRCalculator.RriSample> rriSamples) {
        int sum = 0;

        for(int i = 0; i < rriSamples.size(); ++i) {
            if (rriSamples.get(i) != null) {
                // Only the first element of each sample's rri array enters the sum; null entries
                // are skipped.
                sum += rriSamples.get(i).rri[0];
            }
        }

        return sum;
    }

    public final boolean isRriSumZero(List<HRCalculator.RriSample> rriSamples) {
        return rriSamples.size() < 10 ? false : this.sumRri(rriSamples) == 0;
    }

    private native long newInstance();

    private native HRResult calculate_hr_from_rri(long instanceId, int[] rri);

    private native void clear_inst_params(long instanceId);

    private native void clear_inst_next_time(long instanceId);

    private native HRResult getCurrentResult(long instanceId);

    private native void releaseInstance(long instanceId);

    public static class RriSample {
        public long time;
        public int[] rri;
    }
}
