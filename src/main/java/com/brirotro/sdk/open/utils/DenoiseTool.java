/*
 * Passes ECG packets through the QRS detector inherited from QrsManager and resets the detector
 * whenever packet timing breaks. Each call records the packet time and runs two inherited timing
 * checks. If either check fails, the detector and the timestamp history are cleared before
 * filtering.
 */
package com.brirotro.sdk.open.utils;

import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.qrs.QrsManager;

import java.util.Arrays;

public class DenoiseTool extends QrsManager {

    public static final String TAG = "DenoiseTool";

    public DenoiseTool(boolean flash) {
        super(flash);
    }

    public int[] denoise(SampleData sampleData) {
        long time = (long)sampleData.getData(DataType.DataKey.time);
        int[] rawData = sampleData.getData(DataType.DataKey.ecg);
        return denoise(time, rawData, rawData.length);
    }

    /**
     * @param length rawData 的长度
     */
    public int[] denoise(long time, int[] rawData, int length) {
        if (!initialized) {
            detector.clear();
            initialized = true;
        }
        recordTime(time);

        if (!checkTimeContinuity(time)) {
            LogUtils.e(TAG, "QRSDetector clear, preTime = " + preTime + ", current time = " + time +
                    ", flash = " + flash);
            detector.clear();
            timestamps.clear();
            // The current time is recorded again after a reset, so the history restarts from this
            // packet instead of staying empty.
            recordTime(time);
        }
        if (!hasAcceptableGaps(time)) {
            LogUtils.e(TAG, "QRSDetector clear, there are more than 2 seconds data lost");
            LogUtils.e(TAG, "missing data: "+ Arrays.toString(timestamps.toArray()));
            detector.clear();
            timestamps.clear();
            recordTime(time);
        }
        // preTime is updated before filtering, so the next call's continuity check compares
        // against this packet.
        preTime = time;
        return detector.denoise(rawData, length);
    }
}
