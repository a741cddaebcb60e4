/*
 * Releases each incoming sample through a Listener, removing the ECG baseline only from a sample
 * whose neighbours on both sides are close in time. handle adds the sample to a SampleCache,
 * compares the time gaps between adjacent samples, then fires onDataPop and returns that same
 * sample. On a gap it reports the window through onDataDiscontinuous and drops older samples, so
 * the window restarts from the newest.
 */
package com.brirotro.sdk.open;

import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.core.baseline.BaselineFilter;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.utils.LogCommon;
import com.brirotro.sdk.qrs.SampleCache;

import java.util.List;

public class BaseLineRemover {

    public static final String TAG = "BaseLineRemover";

    public static final int BUFFER_SIZE = 3;

    public SampleCache sampleBuffer;

    public Device device;
    public Listener listener;

    /**
     * handle calls onDataDiscontinuous, not the deprecated variant, and never calls onError, so
     * only onDataPop needs an implementation.
     */
    public interface Listener {

        void onDataPop(Device device, SampleData sampleData);

        @Deprecated
        default void onDataDiscontinous(Device device, List<SampleData> cache) {
        }

        default void onDataDiscontinuous(Device device, List<SampleData> cache) {
        }

        default void onError(Device device, int code, String msg) {
        }
    }

    /**
     * A null listener throws because every path in handle calls it; device is only passed on to
     * callbacks and log prefixes.
     */
    public BaseLineRemover(Device device, Listener listener) {
        if (listener == null) {
            throw new RuntimeException("null listener !!");
        }
        this.device = device;
        this.listener = listener;
        sampleBuffer = new SampleCache(BUFFER_SIZE);
    }

    public void destroy() {
        sampleBuffer.clear();
    }

    public int getListSize() {
        return sampleBuffer.size();
    }

    public SampleData handle(SampleData sampleData) {
        sampleBuffer.add(sampleData);
        // The first sample has no neighbour, so the caller gets null from both the callback and
        // the return value.
        if (this.sampleBuffer.size() == 1) {
            listener.onDataPop(device, null);
            return null;
        }

        SampleData outputSample;

        // Has 2 packages, check whether they're continuous
        if (sampleBuffer.size() == 2) {
            SampleData firstSample = sampleBuffer.getSample(0);

            if (!isContinuous(sampleBuffer.getSample(0), sampleBuffer.getSample(1))) {
                // Call back
                listener.onDataDiscontinuous(device, sampleBuffer.getSamples());
                LogUtils.w(TAG, LogCommon.getPrefix(device) + ", not continuous data: times = "
                        + formatTimes(sampleBuffer.getSamples())
                        + ", flash = " + sampleData.isFlash());

                // Example: times 0 and 3000 give a delta of 3000, so the sample at 0 is popped
                // unfiltered and the one at 3000 remains alone for the next pairing.
                sampleBuffer.removeSample(0);

            }

            outputSample = firstSample;
            listener.onDataPop(device, outputSample);
            return outputSample;
        }
        // If middle sample is contiguous to last sample, then process it
        if (isContinuous(sampleBuffer.getSample(1), sampleBuffer.getSample(2))) {
            // The middle sample is filtered because both of its neighbours are continuous; nothing
            // is removed on this path.
            removeBaseline(sampleBuffer.getSample(1));
            outputSample = sampleBuffer.getSample(1);
        } else {
            LogUtils.w(TAG, LogCommon.getPrefix(device) + ", not continuous data: times = "
                    + formatTimes(sampleBuffer.getSamples())
                    + ", flash = " + sampleData.isFlash());
            listener.onDataDiscontinuous(device, sampleBuffer.getSamples());
            // Output the package directly, without compute BL
            listener.onDataPop(device, sampleBuffer.getSample(1));

            outputSample = sampleBuffer.getSample(1);
            // Two removals at index 0 leave only the newest sample to start a new window.
            sampleBuffer.removeSample(0);
            sampleBuffer.removeSample(0);
            return outputSample;
        }
        listener.onDataPop(device, outputSample);
        return outputSample;
    }

    /**
     * An empty list gives "[]"; times are truncated to long and separated by commas.
     */
    public final String formatTimes(List<SampleData> samples) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("[");
        for (int i = 0; i < samples.size(); i++) {
            stringBuffer.append(((long) samples.get(i).getData(DataType.DataKey.time)));
            if (i == samples.size() - 1) {
                continue;
            }
            stringBuffer.append(", ");
        }
        stringBuffer.append("]");
        return stringBuffer.toString();
    }

    public final void removeBaseline(SampleData sampleData) {
        int ecg[] = sampleData.getData(DataType.DataKey.ecg);

        // Filters the cache's whole ecgBuffer, not just this sample, and copies the leading
        // filtered values into this sample's ecg array.
        double[] doubleArray = BaselineFilter.filter(sampleBuffer.ecgBuffer);
        ecg = applyFilteredValues(doubleArray, ecg);

        sampleData.putData(DataType.DataKey.ecg, ecg);
    }

    /**
     * Overwrites src in place for the first min(dst.length, src.length) values, and a null dst
     * returns src unchanged. The int cast truncates toward zero after rounding to two decimals:
     * 12.346 becomes 12.35, then 12, and -3.7 becomes -3.
     */
    public final int[] applyFilteredValues(double[] dst, int[] src) {
        if (dst == null) {
            return src;
        }
        for (int i = 0; i < Math.min(dst.length, src.length); ++i) {
            double v = dst[i];
            src[i] = (int) (Math.round(v * 100) / 100.0);
        }
        return src;
    }


    public final boolean isContinuous(SampleData srcSample, SampleData curSample) {
        // 0.5 < packageDelta < 2 -> continuous
        long packageDelta = curSample.time - srcSample.time;

        // Both bounds are exclusive, so a gap of exactly 500 or 2000 counts as discontinuous.
        return packageDelta < 2000 && packageDelta > 500;
    }
}
