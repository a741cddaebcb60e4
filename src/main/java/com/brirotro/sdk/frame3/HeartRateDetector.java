/*
 * Finds R-peaks in an ECG stream fed in chunks and keeps a running heart rate, all in static
 * fields shared by every caller. detectBeats appends each chunk to ecgSamples and resumes at
 * nextScanIndex. It marks a peak where a sample exceeds the window mean plus 2.5 standard
 * deviations and is the largest of its ±20 neighbours. Gaps between peaks become RR intervals and
 * beat rates; the mean of the last ten rates is heartRate, which also resizes the window. reset
 * clears this state, getHeartRate reads it, and loadSubjectCsv replays a CSV file through
 * detectBeats.
 */
package com.brirotro.sdk.frame3;

import android.os.Environment;

import com.brirotro.sdk.common.utils.log.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class HeartRateDetector {
    public static float[] samples;
    public static ArrayList<Integer> heartRates = new ArrayList<>();
    public static ArrayList<Integer> peakIndexes = new ArrayList<>();
    public static ArrayList<Double> rrIntervals = new ArrayList<>();
    public static ArrayList<Integer> ecgSamples = new ArrayList<>();
    public static int nextScanIndex = -1;
    public static int windowSize = -1;
    public static double heartRate;
    public static boolean beatFound = false;

    /**
     * Population standard deviation over [start - windowSize, start + windowSize), that is 2 ×
     * windowSize samples around start; the caller must keep that range inside the list.
     */
    public static double stdDev(ArrayList<Integer> samples, int start, int windowSize, double
            mean) {
        double sum = 0;
        for (int i = (start - windowSize); i < start + windowSize; i++) {
            sum += (samples.get(i) - mean) * (samples.get(i) - mean);
        }
        return Math.sqrt(sum / (windowSize * 2));
    }

    /**
     * heartRate becomes -1, so getHeartRate returns -1 until a beat is found.
     */
    public static void reset() {
        nextScanIndex = -1;
        windowSize = -1;
        heartRate = -1;
        beatFound = false;

        if (heartRates != null) {
            heartRates.clear();
        } else {
            ecgSamples = new ArrayList<>();
        }

        if (peakIndexes != null) {
            peakIndexes.clear();
        } else {
            peakIndexes = new ArrayList<>();
        }

        if (ecgSamples != null) {
            ecgSamples.clear();
        } else {
            heartRates = new ArrayList<>();
        }

        if (rrIntervals != null) {
            rrIntervals.clear();
        } else {
            rrIntervals = new ArrayList<>();
        }
    }

    /**
     * Starts from 0, so a range of only negative samples yields 0.
     */
    public static int maxValue(ArrayList<Integer> samples, int start, int end) {
        int max = 0;
        for (int i = start; i < end; i++) {
            max = samples.get(i) > max ? samples.get(i) : max;
        }
        return max;
    }

    public static boolean detectBeats(int[] ecg, int samplingRate) {
        for (int e : ecg) {
            ecgSamples.add(e);
        }
        // Only on the first call after reset: with samplingRate 128, both become 64.
        if (nextScanIndex == -1) {
            nextScanIndex = samplingRate / 2;
            windowSize = nextScanIndex;
        }
        beatFound = false;

        for (int i = nextScanIndex; i < ecgSamples.size(); i++) {
            // Skips positions whose full window does not fit. The continue also skips the
            // nextScanIndex update, so positions near the end are scanned again after the next
            // chunk arrives. Example: after the first 128 samples with window 64, only index 64 is
            // checked.
            if ((i - windowSize) < 0 || (i + windowSize) > ecgSamples.size()) {
                continue;
            }
            double mean = mean(ecgSamples, i - windowSize, i + windowSize);
            double stdDev = stdDev(ecgSamples, i, windowSize, mean);

            // The local-maximum range is [i - 20, i + 20), clipped to the list.
            int start = 0, end = ecgSamples.size();
            if (i - 20 >= 0) {
                start = i - 20;
            }
            if (i + 20 <= ecgSamples.size()) {
                end = i + 20;
            }

            int maxValue = maxValue(ecgSamples, start, end);

            if (ecgSamples.get(i) > (mean + stdDev * 2.5) && ecgSamples.get(i) == maxValue) {
                // Needs two earlier peaks, so the first interval is measured at the third peak,
                // counted from the second.
                if (peakIndexes.size() > 1) {
                    int diff = (i - peakIndexes.get(peakIndexes.size() - 1));
                    double sampleTime = 1.0 * diff/samplingRate;
                    // Rounds to two decimals; Locale.US keeps the dot separator so Double.valueOf
                    // can parse the text. Example: a gap of 100 samples at 128 Hz is 0.78125 s,
                    // stored as 0.78, giving hr 76.
                    DecimalFormat decimalFormat = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
                    double decimal = Double.valueOf(decimalFormat.format(sampleTime));
                    // An interval under 0.15 s is replaced by the previous one. If there is no
                    // previous one it stays, hr is set to 300 and the window becomes 128.
                    if (rrIntervals.size() > 0 && decimal < 0.15) {
                        decimal = rrIntervals.get(rrIntervals.size() - 1);
                    }
                    rrIntervals.add(decimal);

                    int hr =  (int) (60.0 / decimal);
                    if (decimal < 0.15) {
                        hr = 300;
                    }
                    heartRates.add(hr);
                    beatFound = true;

                    // Averages at most the ten latest beat rates.
                    int from = heartRates.size() - 10 > 0 ? (heartRates.size() - 10) : 0;
                    int to = heartRates.size();
                    mean = mean(heartRates, from, to);
                    heartRate = mean;

                    if (decimal < 0.15) {
                        windowSize = 128;
                    } else {
                        // 30 / mean seconds is half of one beat interval, so the window spans
                        // about half an RR interval; at 76 bpm and 128 Hz it is 3840 / 76 = 50
                        // samples.
                        windowSize = (int) (samplingRate * 30 / mean);
                    }
                    LogUtils.d("find beats index " + nextScanIndex + ", hr value " + heartRate);
                }
                // Every qualifying peak is recorded, including the first two, which produced no
                // interval.
                peakIndexes.add(i);
            }
            nextScanIndex = i + 1;
        }
        return beatFound;
    }

    /**
     * Sums into an int and divides by the count end - start.
     */
    public static double mean(ArrayList<Integer> samples, int start, int end) {
        int sum = 0;
        for (int i = start; i < end; i++) {
            sum += samples.get(i);
        }
        return 1.0 * sum / (end - start);
    }

    /**
     * Truncates the averaged rate toward zero and clears beatFound.
     */
    public static int getHeartRate() {
        beatFound = false;
        return (int) heartRate;
    }


    /**
     * Reads the second comma-separated column of each line as an int, stopping at end of file or
     * at the first line of two characters or fewer. Read errors are printed, and whatever was
     * parsed is still used. Up to ten whole 128-sample blocks then go to detectBeats without a
     * reset first.
     */
    public static void loadSubjectCsv() {
        String csvPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "subject5.csv";
        File csv = new File(csvPath);
        ArrayList<Integer> samples = new ArrayList<>();
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(csv))) {
            String line;
            while ((line = bufferedReader.readLine()) != null && line.length() > 2) {
                String[] strings = line.split(",");
                samples.add(Integer.valueOf(strings[1].trim()));
            }
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (samples.size() > 0) {
            for (int k = 0; k < 10 && (k + 1) * 128 <= samples.size(); k++) {
                int startIndex = k * 128;
                int[] ecgSamples = new int[128];
                for (int i = 0; i < 128; i++) {
                    ecgSamples[i] = samples.get(startIndex + i);
                }
                detectBeats(ecgSamples, 128);
            }
        }
    }
}
