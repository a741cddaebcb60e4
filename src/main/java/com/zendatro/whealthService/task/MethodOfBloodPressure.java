package com.zendatro.whealthService.task;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;

import com.brirotro.sdk.device.SampleBuffer;
import com.brirotro.sdk.model.BloodPressureResult;
import com.brirotro.sdk.util2.DebugLog;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public final class MethodOfBloodPressure {

    /**
     * Null until computePeakTables first runs, then a fresh 500-slot array per call, so getResult
     * and the find methods need processSignal first.
     */
    public int[] pressureTable;
    public int[] peakAmplitudes;
    public int[] peakAmplitudesBackup;
    public final BloodPressureResult resultData = new BloodPressureResult();
    /**
     * Kept across processSignal calls and zeroed only by reset; computePeakTables starts its
     * maximum search from the previous value.
     */
    public int peakIndex = 0;
    public int pulseCount = 0;
    public int peakCount = 0;
    public int lastPeakCount = 0;
    /**
     * Consecutive detectPeaks calls whose peak count matched the previous call, so callers can see
     * when the peak set has settled.
     */
    public int stableCount = 0;
    public int sampleCount = 0;
    public final SampleBuffer dataSource;
    /**
     * The 8000-sample buffers cap sampleCount, and the 800-entry ones cap the decimated length in
     * computeSum.
     */
    public final int[] rawSamples = new int[8000];
    public final int[] filteredSamples = new int[8000];
    public final int[] smoothedSamples = new int[8000];

    public final int[] downsampled = new int[800];
    public final int[] diffSignal = new int[800];

    public final int[] firOutput = new int[8000];
    public final int[] iirOutput = new int[800];
    public int windowOffset = 0;

    public int prevSampleCount = 0;
    public int filterSampleCount = 0;
    public int prevFirLength = 0;
    public int iirLength = 0;

    public final int[] averagedShort = new int[8000];
    public final int[] averagedLong = new int[8000];

    public int[] peakPositions = new int[500];

    static {
        // Loaded during class initialization, before any native method can run; if the library
        // cannot be loaded, the class fails to initialize.
        System.loadLibrary("HealthyMonitor");
    }

    /**
     * @param dataSource 数据源
     */
    public MethodOfBloodPressure(SampleBuffer dataSource) {
        this.dataSource = dataSource;
    }

    public static int getTempValue(TempObject tempObject) {
        return tempObject.value;
    }

    /**
     * Bands on pressure/100, checked in order: above 180, 121–180, 61–90, 91–100, 101–120, up to
     * 50, then 51–60 giving 0.60. For 9500, 95 falls in 91–100, so (100 − 5) × 0.77 / 100 =
     * 0.7315.
     */
    public double getRatioTypeA(int pressure) {
        double ratio;
        int pressureInt = pressure/100;
        if (pressureInt > 180 ) {
            ratio = 0.60;
        } else {
            if (pressureInt > 120) {
                ratio = 0.65;
            } else if (pressureInt > 60 && pressureInt <= 90 ) {
                ratio = 0.70;
            } else if (pressureInt > 90 && pressureInt <= 100 ) {
                ratio = (100 - (pressureInt - 90)) * 0.77 / 100.0;
            } else if (pressureInt > 100) {
                ratio = 0.6160000000000001;
            } else if (pressureInt <= 50){
                ratio = 0.50;
            } else {
                ratio = 0.60;
            }
        }
        return ratio;
    }

    /**
     * Same band order as type A with an extra 141–180 band; 9500 gives (100 − 5) × 0.6 / 100 =
     * 0.57.
     */
    public double getRatioTypeB(int pressure) {
        double ratio;
        int pressureInt = pressure/100;
        if (pressureInt > 180 ) {
            ratio = 0.4;
        } else if (pressureInt > 140) {
            ratio = 0.45;
        } else {
            if (pressureInt > 120) {
                ratio = 0.5;
            } else if (pressureInt > 60 && pressureInt <= 90 ) {
                ratio = 0.55;
            } else if (pressureInt > 90 && pressureInt <= 100 ) {
                ratio = (100 - (pressureInt - 90)) * 0.6 / 100.0;
            } else if (pressureInt > 100) {
                ratio = 0.48;
            } else if (pressureInt <= 50){
                ratio = 0.38;
            } else {
                ratio = 0.45;
            }
        }
        return ratio;
    }

    /**
     * Strictly descending bands on pressure/100; a boundary value goes to the lower band, so 12000
     * (120) gives 0.7, not 0.6.
     */
    public final double getRatioTypeC(int pressure) {
        double ratio;
        int pressureInt = pressure/100;
        if (pressureInt > 200 ) {
            ratio = 0.54;
        } else if (pressureInt > 150) {
            ratio = 0.55;
        } else if (pressureInt > 135 ) {
            ratio = 0.58;
        } else if (pressureInt > 120) {
            ratio = 0.6;
        } else if (pressureInt > 110){
            ratio = 0.7;
        } else if ((pressureInt > 90)){
            ratio = 0.74;
        } else if ((pressureInt > 70)) {
            ratio = 0.72;
        } else {
            ratio = 0.65;
        }
        return ratio;
    }

    /**
     * Same bands as type C with higher fractions, used for the right-hand crossing when isV2 is
     * false.
     */
    public final double getRatioTypeD(int pressure) {
        double ratio;
        int pressureInt = pressure/100;
        if (pressureInt > 200) {
            ratio = 0.80;
        } else if (pressureInt > 150) {
            ratio = 0.82;
        } else if (pressureInt > 135) {
            ratio = 0.85;
        } else if (pressureInt > 120) {
            ratio = 0.88;
        } else if (pressureInt > 110){
            ratio = 0.94;
        } else if ((pressureInt > 90)){
            ratio = 0.96;
        } else if ((pressureInt > 70)) {
            ratio = 0.90;
        } else {
            ratio = 0.85;
        }
        return ratio;
    }

    /**
     * Fraction used for the systolic threshold; getRatioAlt supplies the one for diastolic and
     * maximum searches.
     */
    public final double getRatio(boolean isV2, int pressure) {
        double ratio;
        if (isV2) {
            ratio = getRatioTypeA(pressure); // 获取压力比率
        } else {
            ratio = getRatioTypeB(pressure);
        }
        return ratio;
    }

    public final double getRatioAlt(boolean isV2, int pressure) {
        double ratio;
        if (isV2) {
            ratio = getRatioTypeC(pressure); // 获取压力比率
        } else {
            ratio = getRatioTypeD(pressure);
        }
        return ratio;
    }

    /**
     * Each call copies the arrays trimmed to the current counts, so the returned object holds the
     * latest values, not later ones.
     */
    public BloodPressureResult getResult() {
        resultData.waveform = copyRange(averagedLong, filterSampleCount);
        resultData.pressures = copyRange(pressureTable, peakCount);
        resultData.amplitudes = copyRange(peakAmplitudes, peakCount);
        resultData.peakPositions = copyRange(peakPositions, peakCount);
        return resultData;
    }

    public int getStableCount() {
        return stableCount;
    }

    /**
     * Divides a count of peak intervals by their span in samples, times 5860. With peakCount 12,
     * positions[10] − positions[4] spans 6 intervals; at 1000 and 400 that is 6 × 5860 / 600 = 58
     * after integer division. Fewer than 4 peaks return 60.
     */
    public int estimateRate() {
        return peakCount >= 30
                ? (peakCount - 15) * 5860 /
                (peakPositions[peakCount - 5] - peakPositions[10])
                : peakCount >= 20
                ? (peakCount - 13) * 5860 /
                (peakPositions[peakCount - 3] - peakPositions[10])
                : peakCount >= 10
                ? (peakCount - 6) * 5860 /
                (peakPositions[peakCount - 2] - peakPositions[4])
                : peakCount >= 4
                ? (peakCount - 3) * 5860 /
                (peakPositions[peakCount - 1] - peakPositions[2])
                : 60;
    }

    /**
     * The threshold is peakAmplitudes[peakIndex] times getRatio; for example, 200 × 0.7 gives 140.
     * When isApp is false and the maximum is among the first five peaks, the result is a fixed
     * pick from pressureTable[0..2]; peakIndex 1 falls into the final else. Otherwise the search
     * walks left from the maximum to the first peak below the threshold.
     */
    public int findSystolicPressure(boolean isApp) {
        int systolicPressure = 0;
        double ratio = getRatio(isApp, pressureTable[peakIndex]);
        int tempThreshold = (int) (peakAmplitudes[peakIndex] * ratio);
        int j;
        if (!isApp && peakIndex <= 4) {
            int leftAreaValue, rightAreaValue;
            if (peakIndex == 4) { // 峰值点位于第5个位置
                leftAreaValue = pressureTable[1];
                rightAreaValue = pressureTable[2];
                setResult(2, (leftAreaValue + rightAreaValue) / 2, tempThreshold);
                systolicPressure = (leftAreaValue + rightAreaValue) / 2;
            } else if (peakIndex == 3) { // 峰值点位于第四个位置
                leftAreaValue = pressureTable[1];
                setResult(1, leftAreaValue, tempThreshold);
                systolicPressure = leftAreaValue;
            } else if (peakIndex == 2) {
                leftAreaValue = pressureTable[0];
                rightAreaValue = pressureTable[1];
                setResult(0, (leftAreaValue + rightAreaValue) / 2, tempThreshold);
                systolicPressure = (leftAreaValue + rightAreaValue) / 2;
            } else if (peakIndex == 0) {
                leftAreaValue = pressureTable[0];
                systolicPressure = leftAreaValue - leftAreaValue / 10;
                setResult(-1, systolicPressure, tempThreshold);
            } else {
                setResult(0, pressureTable[0], tempThreshold);
                systolicPressure = pressureTable[0];
            }
        } else {
            j = peakIndex;
            while (peakAmplitudes[j] >= tempThreshold &&  j > 0) {
                j--;		// 峰值左侧幅值不低于门限值时继续左移
            }
            // Steps past a single peak below the threshold when the one before it is back at or
            // above it, so one low beat does not end the search.
            if (j > 0 && peakAmplitudes[j - 1] >=tempThreshold) {
                do { // 左边跳变索引
                    j--;
                } while (peakAmplitudes[j] >= tempThreshold &&  j > 0);
            }
            // Still above the threshold at index 0 means no left crossing. The distance to the
            // first right peak not above the threshold is then mirrored to the left of the
            // maximum, and the smoothed value 214 samples before that point is used.
            if(peakAmplitudes[j] > tempThreshold) { // 未找到 左边跳变索引
                j=1;
                while((peakAmplitudes[peakIndex + j] > tempThreshold) && (peakIndex + j+1<peakCount)) {
                    j++;// 峰值右侧幅值大于门限值时继续右移
                }
                int diastolicStart = peakIndex + j;
                int heartBeat = peakPositions[diastolicStart] - peakPositions[peakIndex];
                diastolicStart = peakPositions[peakIndex] - heartBeat;
                // Keeps the index non-negative; otherwise 90% of the peak's pressure is used, e.g.
                // 15000 − 1500 = 13500.
                if (diastolicStart > 214) {
                    setResult(0, smoothedSamples[diastolicStart - 214], tempThreshold);
                    systolicPressure = smoothedSamples[diastolicStart - 214];
                } else {
                    setResult(0, pressureTable[peakIndex] - pressureTable[peakIndex] / 10, tempThreshold);
                    systolicPressure = pressureTable[peakIndex] - pressureTable[peakIndex] / 10;
                }
            } else {
                // When isApp is false, a crossing at index 2 or lower is moved to 3, so the result
                // comes from pressureTable[2]. k is 0 only when peakAmplitudes[0] equals the
                // threshold exactly.
                int k = (!isApp && j <= 2) ? 3 : j;
                if (k == 0){
                    setResult(k, pressureTable[k] - pressureTable[k] / 10, tempThreshold);
                    systolicPressure = pressureTable[k] - pressureTable[k] / 10;
                } else if (k == 1) {
                    setResult(k - 1, pressureTable[k - 1], tempThreshold);
                    systolicPressure = pressureTable[k - 1];
                } else {
                    setResult(k - 1, pressureTable[k - 1], tempThreshold);
                    systolicPressure = pressureTable[k - 1];
                }
            }
        }
        return systolicPressure;
    }

    public int estimateDiastolic(boolean isApp) {
        int diastolicPressure = 0;
        // At least three peaks are needed because the tail check below reads the last three
        // amplitudes.
        if (peakCount < 3) {
            return 0;
        }
        double ratio = getRatioAlt(isApp, pressureTable[peakIndex]);
        int temp = (int) (peakAmplitudes[peakIndex] * ratio);
        // Requires a maximum of at least 10, a last peak below the threshold, a maximum that is
        // not the last peak, and a tail that falls in at least one of its last two steps;
        // otherwise 0 is returned.
        if (peakAmplitudes[peakIndex] >= 10
                && peakAmplitudes[peakCount - 1] < temp && peakIndex != peakCount - 1
                && peakIndex + 2 <= peakCount
                && (peakAmplitudes[peakCount - 1] <= peakAmplitudes[peakCount - 2]
                || peakAmplitudes[peakCount - 2] <= peakAmplitudes[peakCount - 3])) {
            int j = 1;
            while (peakAmplitudes[peakIndex + j] > temp &&
                    (peakIndex + j + 1 < peakCount)) {
                j++;
            }
            // The scan ending on the final peak counts as no crossing inside the data, and 0 is
            // returned without touching resultData.
            if (peakIndex + j + 1 == peakCount) {
                return diastolicPressure;
            }
            setResultDetails(peakCount, peakIndex + j, pressureTable[peakIndex + j], peakIndex, pressureTable[peakIndex], peakAmplitudes[peakIndex], temp);
            diastolicPressure = pressureTable[peakIndex + j];
        }
        return diastolicPressure;
    }

    public int findMaxPressure(boolean isApp) {
        int temp;
        int i = 1;
        if (peakCount >= 0) {
            // Saves the unprocessed amplitudes before nativeGaussianProcess is handed
            // peakAmplitudes, so they stay available in peakAmplitudesBackup.
            System.arraycopy(peakAmplitudes, 0, peakAmplitudesBackup, 0, peakCount);
        }
        nativeGaussianProcess(peakAmplitudes, peakIndex, peakCount);
        temp = (int) (getRatioAlt(isApp, pressureTable[peakIndex]) * peakAmplitudes[peakIndex]);
        DebugLog.debug("Max", "" + peakIndex);
        while ((peakAmplitudes[peakIndex + i] > temp) &&
                ((i + peakIndex + 1) < peakCount)) {
            DebugLog.debug("temp_b[max+j]", "" + peakAmplitudes[peakIndex + i]);
            i++;
        }
        DebugLog.debug("Max1", "" + peakIndex);
        // Like the left scan in findSystolicPressure, a single dip is skipped when the following
        // peak rises above the threshold again.
        if ((peakIndex + i + 1 < peakCount) && peakAmplitudes[peakIndex + i + 1] > temp) {
            i++;
            DebugLog.debug("Max2", "" + peakIndex);
            while ((peakAmplitudes[peakIndex + i] > temp) &&
                    ((i + peakIndex + 1) < peakCount)) {
                i++;
            }
        }
        // A borderline crossing (equal to the threshold or one above) moves one peak further right
        // when it is less than 2 above the mean of its neighbours. With threshold 50 and
        // neighbours 60 and 44, 50 − 2 = 48 < 52, so it moves.
        if ((peakAmplitudes[peakIndex + i] == temp)
                || (peakAmplitudes[peakIndex + i] == temp + 1)) {
            if (((peakIndex + i + 1) < peakCount) &&
                    peakAmplitudes[peakIndex + i] - 2 < (peakAmplitudes[peakIndex + i - 1] + peakAmplitudes[peakIndex + i + 1]) / 2) {
                i++;
            }
        }
        int maxPressure = pressureTable[peakIndex + i];
        // Writes the same resultData fields as estimateDiastolic, so whichever runs last decides
        // them.
        setResultDetails(peakCount, peakIndex + i, pressureTable[peakIndex + i], peakIndex, pressureTable[peakIndex], peakAmplitudes[peakIndex], temp);
        return maxPressure;
    }

    @SuppressLint("NewApi")
    public final void detectPeaks(int[] samples, int length, int[] peakIndices) {
        List<TempObject> peaks = new LinkedList<>();
        peakCount = 0;

        int prevValue = 0;
        StringBuilder tempValues = new StringBuilder();
        for (int i = 0; i < length; i++) {
            if (samples[i] >= 0) {
                if (prevValue != samples[i]) {
                    peaks.add(new TempObject(i, samples[i]));
                    tempValues.append(samples[i]).append(",");
                }
                prevValue = samples[i];
            } else if (peaks.size() > 10) {
                tempValues.setLength(0);
                TempObject maxPeak = Collections.max(peaks, Comparator.comparingInt(MethodOfBloodPressure::getTempValue));
                peaks.clear();

                // Drops the last stored peak when it is under 0.6 of the one before it and more
                // than 3 below it or the new peak, while the new peak is at least 0.6 of the one
                // before. With 100, 50, then 90: 53 < 100, 0.5 < 0.6 and 0.9 ≥ 0.6, so 90 replaces
                // 50.
                if (peakCount >= 2) {
                    int prev1 = samples[peakIndices[peakCount - 2]];
                    int prev2 = samples[peakIndices[peakCount - 1]];
                    int current = samples[maxPeak.index];

                    if ((prev2 + 3 < prev1 || prev2 + 3 < current) &&
                            prev2 * 1.0f / prev1 * 1.0f < 0.6 &&
                            current * 1.0f / prev1 * 1.0f >= 0.6) {
                        peakCount--;
                    }
                }

                peakIndices[peakCount++] = maxPeak.index;
            }
        }

        if (peakCount != lastPeakCount) {
            stableCount = 0;
            lastPeakCount = peakCount;
        } else {
            stableCount++;
        }
    }

    public int copyArray(int[] target, int[] source, int length) {
        for (int i = 0; i < length; i++) {
            target[i] = source[i];
        }
        return length;
    }

    public int decimateBy10(int[] target, int[] source, int length) {
        // Writes every tenth sample but returns the floor of length/10: with length 25, indices 0,
        // 10 and 20 fill target[0..2], yet 2 is returned.
        int newLength = length / 10;
        for (int i = 0; i < length; i++) {
            if (i % 10 == 0) {
                target[i / 10] = source[i];
            }
        }
        return newLength;
    }

    public final int[] copyRange(int[] source, int length) {
        int[] target = new int[length];
        System.arraycopy(source, 0, target, 0, length);
        return target;
    }

    /**
     * Arrays, sampleCount and resultData are left untouched; only the counters and the resume
     * marks go back to zero.
     */
    public void reset() {
        prevFirLength = 0;
        iirLength = 0;
        windowOffset = 0;
        prevSampleCount = 0;
        filterSampleCount = 0;
        peakIndex = 0;
        peakCount = 0;
        lastPeakCount = 0;
        stableCount = 0;
        pulseCount = 0;
    }

    public int computeSum() {
        // Needs iirLength to reach 10, which takes at least 100 samples; otherwise the read of the
        // last ten values starts at a negative index.
        decimateBy10(downsampled, filteredSamples, sampleCount);
        int firLength = iirLength;
        // The native IIR filter runs from the previous decimated length to the new one; on the
        // first call it starts at 5.
        if (iirLength == 0) firLength = 5;
        iirLength = sampleCount / 10;
        nativeIIRBandPass(iirOutput, downsampled, firLength, iirLength);

        for (int i = 0; i < iirLength; i++) {
            diffSignal[i] = downsampled[i] - iirOutput[i];
        }

        int sum = 0;
        for (int i = 0; i < 10; i++) {
            // Sums the last ten values of the decimated signal minus its IIR output.
            sum += diffSignal[iirLength - 10 + i];
        }
        return sum;
    }

    public void setResult(int index, int pressure, int threshold) {
        resultData.systolicThreshold = threshold;
        resultData.systolicIndex = index;
        resultData.systolicPressure = pressure;
    }

    public void setResultDetails(int peakCount, int peakPos, int pressure, int maxPeakPos,
                                 int maxPressure, int maxPeakAmp, int threshold) {
        resultData.maxPressure = maxPressure;
        resultData.maxAmplitude = maxPeakAmp;
        resultData.threshold = threshold;
        resultData.maxIndex = maxPeakPos;
        resultData.peakCount = peakCount;
        resultData.detectedIndex = peakPos;
        resultData.detectedPressure = pressure;
    }

    public void loadSamples() {
        sampleCount = dataSource.sampleLength;
        int firStartPos = prevSampleCount;
        if (prevSampleCount == 0) firStartPos = 0;

        prevSampleCount = sampleCount;
        // Filters only from the previous sample count up to the new one, with a window of 5.
        // smoothedSamples then receives the whole filtered range and serves as the pressure source
        // in computePeakTables and findSystolicPressure.
        nativeAverageFilter(filteredSamples, SampleBuffer.samples, firStartPos, sampleCount, 5);
        copyArray(smoothedSamples, filteredSamples, sampleCount);
    }

    public void processSignal() {
        int firStartPos = prevFirLength;
        // The first FIR call starts at sample 428; later calls resume at the previous sampleCount.
        if (prevFirLength == 0) firStartPos = 428;

        prevFirLength = sampleCount;
        nativeFIRBandPass218(firOutput, filteredSamples, firStartPos, sampleCount);

        int avgStartPos = filterSampleCount;
        if (filterSampleCount == 0) avgStartPos = 0;

        filterSampleCount = sampleCount;
        nativeAverageFilter(averagedShort, firOutput, avgStartPos, sampleCount, 5);
        nativeAverageFilter(averagedLong, firOutput, avgStartPos, sampleCount, 10);
        // Peaks are found in the window-10 average; averagedShort is filled but not read in this
        // class.
        detectPeaks(averagedLong, sampleCount, peakPositions);

        pulseCount = 0;
        // Counts every positive entry of the whole 500-slot array, including slots beyond the
        // current peakCount.
        for (int pos : peakPositions) {
            if (pos > 0) pulseCount++;
        }

        computePeakTables();
    }

    public final void computePeakTables() {
        pressureTable = new int[500];
        peakAmplitudes = new int[500];
        peakAmplitudesBackup = new int[500];

        for (int i = 0; i < peakCount; i++) {
            // Peaks within the first 214 samples keep pressure and amplitude 0.
            if (peakPositions[i] - 214 >= 0) {
                pressureTable[i] = smoothedSamples[peakPositions[i] - 214];
                peakAmplitudes[i] = averagedLong[peakPositions[i]];
            }

            for (int j = 0; j < peakCount; j++) {
                // The maximum search only moves on a strictly larger value, so a tie keeps the
                // earlier index; it is repeated once per outer iteration with the same result.
                if (averagedLong[peakPositions[peakIndex]] < averagedLong[peakPositions[j]]) {
                    peakIndex = j;
                }
            }
        }
    }

    /**
     * Pairs a sample position with its value, so detectPeaks can take the largest point of a run
     * and still know where it was.
     */
    public static class TempObject {
        public int index;
        public int value;

        public TempObject(int pos, int val) {
            index = pos;
            value = val;
        }

        @Override
        public @NonNull
        String toString() {
            return "TempObject{" +
                    "index=" + index +
                    ", value=" + value +
                    '}';
        }
    }

    /**
     * Provided by the HealthyMonitor library; the Java callers pass the previous and current
     * counts as start and len, so each call extends the earlier output.
     */
    public native void nativeGaussianProcess(int[] data, int idx, int len);
    public native int nativeFIRBandPass218(int[] output, int[] input, int start, int len);
    public native int nativeIIRBandPass(int[] output, int[] input, int start, int len);
    public native int nativeAverageFilter(int[] output, int[] input, int start, int len, int windowSize);
}
