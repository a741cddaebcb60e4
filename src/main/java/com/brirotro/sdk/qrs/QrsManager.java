/*
 * Runs a QRSDetector over a stream of timestamped ECG windows and resets its state when the stream
 * breaks. Calculate records each timestamp, then clears the detector and its history if the time
 * since the previous call exceeds 2.5 s or if the last 11 timestamps contain two or more gaps over
 * 1.5 s. Detect runs the detector, keeps the last four results, and calls the empty
 * onRecordsTrimmed hook on an error code, an rwl sign crossing or an rri recovery.
 */
package com.brirotro.sdk.qrs;

import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.core.qrs.QRSDetector;
import com.brirotro.sdk.core.qrs.QRSResult;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QrsManager {
    public static final String TAG = "QRSManager";
    public static final boolean DEBUG = false;
    /**
     * Used only in log messages.
     */
    public boolean flash;
    /**
     * 前次回调的数据中的最后一个时间戳
     */
    public Long preTime = null;

    /**
     * Times of the last 11 calls, giving at most 10 intervals for the gap check.
     */
    public List<Long> timestamps = new ArrayList<>();

    public QRSDetector detector;

    /**
     * Makes the first calculate clear the detector once; destroy resets it.
     */
    public volatile boolean initialized;

    /**
     * Set in detect from hasPreData, which calculate always passes as true.
     */
    public volatile boolean reseted;

    public static class QrsRecord {
        public long time;
        public int[] ecg;
        public QRSResult result;

        public QrsRecord(long time, int[] ecg, QRSResult result) {
            this.time = time;
            this.ecg = ecg;
            this.result = result;
        }
    }

    public List<QrsRecord> recentRecords = new ArrayList<>();

    /**
     * Passes the sample's time and ECG, the animal flag as 1 or 0, and the full ECG length as
     * size.
     */
    public QRSResult calculate(SampleData sampleData, boolean enableAnimalHrAlgo) {
        Long time = (Long) sampleData.getData(DataType.DataKey.time);
        int[] rawData = (int[]) sampleData.getData(DataType.DataKey.ecg);
        return calculate(time, rawData, enableAnimalHrAlgo ? 1 : 0, rawData.length);
    }

    public QrsManager(boolean flash) {
        this.flash = flash;
        detector = new QRSDetector();
    }

    /**
     * The time is recorded before the checks so the gap check includes the current interval.
     * Example: preTime 10,000 and timestamp 13,000 differ by 3,000, which exceeds 2,500, so
     * everything is cleared and the history holds only 13,000.
     */
    public QRSResult calculate(long timestamp, int[] rawData, int double_growth, int size) {
        if (!initialized) {
            detector.clear();
            initialized = true;
        }
        recordTime(timestamp);
        if (!checkTimeContinuity(timestamp)) {
            LogUtils.e(TAG, "QRSDetector clear, preTime = " + preTime
                    + ", current time = " + timestamp + ", flash = " + flash);
            detector.clear();
            recentRecords.clear();
            timestamps.clear();
            recordTime(timestamp);
        }
        // Example history 1,000, 2,000, 3,600, 4,600, 6,200 has two gaps of 1,600 and forces a
        // reset.
        if (!hasAcceptableGaps(timestamp)) {
            LogUtils.e(TAG, "QRSDetector clear, there are more than 2 seconds data lost");
            LogUtils.e(TAG, "missing data: " + Arrays.toString(timestamps.toArray()));
            detector.clear();
            recentRecords.clear();
            timestamps.clear();
            recordTime(timestamp);
        }
        // Updated only after both checks, so the continuity check always compares with the
        // previous call.
        preTime = timestamp;
        return detect(timestamp, rawData, true, double_growth, size);
    }

    /** 调用算法计算rri、rwl, hr */
    public QRSResult detect(long timestamp, int[] rawData, boolean hasPreData, int double_growth, int size) {
        reseted = false;
        reseted = hasPreData;
        QRSResult ret = detector.calculate(rawData, double_growth, size);
        // 保留最近4次算法结果
        addRecord(timestamp, rawData, ret);
        if (ret.code != 0) {
            onRecordsTrimmed(recentRecords);
            return ret;
        }
        if (hasWaveCrossing(ret.rwl)) {
            LogUtils.w(TAG, "error qrs rwl = " + Arrays.toString(ret.rwl));
            onRecordsTrimmed(recentRecords);
        }
        if (hasRriRecovery(ret.rri)) {
            LogUtils.w(TAG, "error qrs rri = " + Arrays.toString(ret.rri));
            onRecordsTrimmed(recentRecords);
        }
        return ret;
    }

    public void addRecord(long timestamp, int[] rawData, QRSResult ret) {
        QrsRecord record = new QrsRecord(timestamp, rawData, ret);
        recentRecords.add(record);
        // Drops the oldest records until at most four remain.
        while (recentRecords.size() > 4) {
            recentRecords.remove(0);
        }
    }

    /**
     * Empty hook that subclasses can override.
     */
    public void onRecordsTrimmed(List<QrsRecord> recentRecords) {

    }

    public void recordTime(long time) {
        timestamps.add(time);
        while (timestamps.size() > 11) {
            timestamps.remove(0);
        }
    }

    public boolean checkTimeContinuity(long timestamp) {
        // The first call sets preTime and passes; an earlier timestamp gives a negative difference
        // and counts as continuous.
        if (preTime == null) {
            preTime = timestamp;
            return true;
        } else {
            // 与上一个时间的差值不超过2.5秒视为连续
            return (timestamp - preTime) <= 2500L;
        }
    }

    public boolean hasAcceptableGaps(long timestamp) {
        int gapCount = 0;
        for (int i = 1; i < timestamps.size(); i++) {
            // Strictly greater than 1,500 ms, so an interval of exactly 1,500 is not a gap.
            if (timestamps.get(i) - timestamps.get(i - 1) > 1500L) {
                gapCount++;
            }
        }
        return gapCount < 2; // 两次及以上超过1.5秒的间隔则不可接受
    }

    public boolean hasRriRecovery(int[] rri) {
        for (int i = 1; i < rri.length; i++) {
            // Example rri [800, 0, 790] returns true at index 2.
            if (rri[i - 1] == 0 && rri[i] > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasWaveCrossing(int[] rwl) {
        for (int i = 1; i < rwl.length; i++) {
            // Example rwl [-5, 12] counts as a crossing; [12, -5] does not.
            if (rwl[i - 1] < 0 && rwl[i] >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears only the detector and leaves preTime, timestamps and records intact.
     */
    public void clear() {
        detector.clear();
    }

    public void destroy() {
        initialized = false;
        reseted = false;
        // Leaves detector null, so calculate and clear must not be called afterward.
        detector.destroy();
        detector = null;
    }

    public boolean isReseted() {
        return reseted;
    }
}
