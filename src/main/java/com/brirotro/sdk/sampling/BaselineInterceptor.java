/*
 * Validates incoming samples and passes them through a sliding window of at most three, returning
 * each sample one call late. When the middle and newest samples are more than 500 and less than
 * 2000 ms apart, the ECG of all three is joined, run through BaselineFilter, rounded to ints and
 * returned on a copy of the middle sample. Time gaps instead drop older samples and return them
 * unfiltered. setBaselineOpen never turns the bypass on.
 */
package com.brirotro.sdk.sampling;

import com.brirotro.sdk.core.baseline.BaselineFilter;
import com.brirotro.sdk.interceptor.AbstractSampleInterceptor;
import com.brirotro.sdk.interceptor.SampleInterceptor;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.DeviceInfoUtils;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;

import java.util.ArrayList;
import java.util.List;

/**
 * Data filter, now use {@link BaselineFilter}.
 *
 * @see BaselineFilter
 * @deprecated
 */
@Deprecated
public class BaselineInterceptor extends AbstractSampleInterceptor implements SampleInterceptor {

    /**
     * Holds up to three recent samples in arrival order; process trims it, and filterEcg reads
     * indices 0 to 2.
     */
    public ArrayList<SampleData> window = new ArrayList<>();

    public volatile boolean baselineOpen;

    public BaselineInterceptor(Device device, boolean isDetectLeadStatus) {
        super(device, isDetectLeadStatus);
        if (DeviceInfoUtils.isVVBP(device)) {
            setBaselineOpen(false);
        }
        tag = "BaseLineInterceptor";
    }

    /**
     * Whatever is passed, process ends up filtering instead of returning the middle sample as it
     * is.
     */
    @Override
    public void setBaselineOpen(boolean baselineOpen) {
        // baseline is always switched off, whatever is passed
        this.baselineOpen = false;
    }

    @Override
    public boolean accept(SampleData sampleData) {
        Long time = (Long) sampleData.getData(DataType.DataKey.time);
        int[] ecg = (int[]) sampleData.getData(DataType.DataKey.ecg);

        // Samples without a positive time or with an empty ECG array are rejected before the
        // superclass checks; isContinuous and filterEcg later read both fields without their own
        // checks.
        if (time == null || time <= 0 || ecg == null || ecg.length <= 0) {
            return false;
        }

        return super.accept(sampleData);
    }

    public final String formatTimes(ArrayList<SampleData> window) {
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (int i = 0; i < window.size(); i++) {
            sb.append("" + window.get(i).getData(DataType.DataKey.time));
            if (i != window.size() - 1)
                sb.append(", ");
        }
        sb.append("]");
        return sb.toString();
    }


    @Override
    public SampleData process(SampleData sample) {


        // Trace with times 1000, 2000, 3000, 4000: the first call returns null, the second returns
        // the 1000 sample, the third the filtered 2000 sample, and the fourth the filtered 3000
        // sample.
        window.add(sample);
        while (window.size() > 3) {
            window.remove(0);
        }
        if (window.size() == 1) {
            return null;
        } else if (window.size() == 2) {
            SampleData s = window.get(0);
            // If the first two samples are not continuous, the older one is still returned but
            // dropped, so the newer one becomes the start of the window.
            if (!isContinuous(window.get(0), window.get(1))) {
                logW(tag, "not continuous data: times = " + formatTimes(window));
                window.remove(0);
            }
            return s;
        } else {
            // Only the gap between the middle and newest samples is checked here.
            if (isContinuous(window.get(1), window.get(2))) {
                if (baselineOpen) {
                    // bypass filtering here
                    return window.get(1);
                } else {
                    // filter ECG with BaselineFilter
                    return buildFilteredSample();
                }
            } else {
                // The middle sample is returned unfiltered, and only the newest remains; the next
                // call then takes the two-sample branch and returns it.
                logW(tag, "not continuous data: times = " + formatTimes(window));
                sample = window.get(1);
                window.remove(0);
                window.remove(0);
                return sample;
            }
        }
    }

    /**
     * The filtered array covers the ECG of all three window samples, so the copy's ECG is longer
     * than the middle sample's own.
     */
    public final SampleData buildFilteredSample() {
        int[] ecg = filterEcg(window);
        SampleData toReturn = window.get(1);
        SampleData fdata = new SampleData(toReturn);
        // If the filter gave no result, the copy keeps the middle sample's original ECG.
        if (ecg != null)
            fdata.putData(DataType.DataKey.ecg, ecg);
        return fdata;
    }

    public final int[] filterEcg(ArrayList<SampleData> window) {
        List<Double> array = new ArrayList<Double>();
        for (int i = 0; i < 3; i++) {
            int[] ecg = (int[]) window.get(i).getData(DataType.DataKey.ecg);
            for (int c : ecg) {
                array.add((double) c);
            }
        }
        double[] rawecg = new double[array.size()];
        for (int i = 0; i < rawecg.length; i++) {
            rawecg[i] = array.get(i);
        }
        double[] filterdEcg = BaselineFilter.filter(rawecg);
        if (filterdEcg == null) {
            logE(tag, "error: null ecg array from BaseLine output, raw ecg.length = " + rawecg.length);
            return null;
        }
        return toRoundedInts(filterdEcg);
    }

    public final int[] toRoundedInts(double[] doubleArray) {
        int[] toReturn = new int[doubleArray.length];
        for (int i = 0; i < doubleArray.length; i++) {
            double a = doubleArray[i];
            // Rounds to two decimals, and the int cast then cuts toward zero: 12.678 gives 12.68
            // and then 12, and -3.7 gives -3.
            toReturn[i] = (int) (Math.round(a * 100d) / 100d);
        }
        return toReturn;
    }


    public final boolean isContinuous(SampleData earlier, SampleData later) {
        long t1 = (Long) earlier.getData(DataType.DataKey.time);
        long t2 = (Long) later.getData(DataType.DataKey.time);
        long timeDiff = t2 - t1;
        // Both bounds are exclusive: a gap of 1000 ms is continuous, while 500 ms and 2000 ms are
        // not.
        return timeDiff < 2000 && timeDiff > 500;
    }

}
