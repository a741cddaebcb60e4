/*
 * Accumulates consecutive samples for one device in a SampleWindow. Once the window reports that
 * it is full, it passes the window's X, Y and Z acceleration arrays, a calibration value and an
 * acc frequency to BrirotroLibrary.detectActivityNew. Calls made before that point, and calls that
 * break time continuity, return a fresh, empty ActivityResult. Calibration values are stored per
 * device as floats in the default VivaLINKMMKV store, under a key built from the device ID, and
 * fall back to DEFAULT_CALIBRATION when nothing was saved.
 */
package com.brirotro.sdk.activity;

import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.core.BrirotroLibrary;
import com.brirotro.sdk.core.activity.ActivityResult;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.open.VivaLINKMMKV;
import com.brirotro.sdk.sampling.SampleWindow;
import com.brirotro.sdk.utils.LogCommon;

public class ActivityDetector2 {

    public final static String TAG = "ActivityHandler";

    public static final float DEFAULT_CALIBRATION = 0.006f;


    /**
     * Prefixes the device ID with a fixed string, so each device reads and writes its own
     * calibration entry.
     */
    public static String calibrationKey(String deviceID) {
        return "ActivityHandler_calibration" + deviceID;
    }

    public final Device device;

    /**
     * Declared volatile, so a window reference assigned by one thread is visible to others that
     * read the field.
     */
    public volatile SampleWindow buffer;

    /**
     * Passed to SampleWindow.initialize as the window length in seconds.
     */
    public static final int BUFFER_SECONDS = 10;

    public ActivityDetector2(Device device) {
        this.device = device;
        this.buffer = new SampleWindow();
    }

    /**
     * 清除计算中的缓存
     */
    public void reset() {
        buffer.reset();
    }

    public ActivityResult detect(double calibration, SampleData sampleData) {
        ActivityResult result = new ActivityResult();
        // The window is sized only from the first sample after it reports uninitialized, so later
        // samples do not change its rates or capacity.
        if (buffer.isInitialized() == false) {
            // Unboxed into int, so a sample without accFrequency or ecgFrequency throws a
            // NullPointerException here.
            int frequency = sampleData.getData(DataType.DataKey.accFrequency);
            int ecgFrequency = sampleData.getData(DataType.DataKey.ecgFrequency);

            Integer accAccuracy = sampleData.getData(DataType.DataKey.accAccuracy);

            buffer.initialize(frequency, ecgFrequency, accAccuracy, BUFFER_SECONDS);
        }


        if (buffer.size() == 0) {
            buffer.addSample(sampleData);
            return result;
        }

        SampleData preData = buffer.getSample(buffer.size() - 1);
        // Restarts the window with only this sample when it is older than the last buffered one or
        // more than 2500 after it. For example, a last sample at time 10000 and a current one at
        // 12600 give a gap of 2600, which is above 2500, so the window resets. Equal times are
        // accepted.
        if (sampleData.getTime() < preData.getTime() || sampleData.getTime() - preData.getTime() > 2500L) {
            LogUtils.d(LogCommon.getPrefix(device) + ", detectActivity, discontinuous data: pre = " + preData.getTime() + ", current = " + sampleData.getTime());
            buffer.reset();
            buffer.addSample(sampleData);
            return result;
        }

        buffer.addSample(sampleData);
        if (buffer.isFull() == false) {
            return result;
        }

        /**
         * calculate
         */
        int accFrequency = sampleData.getData(DataType.DataKey.accFrequency);
        // The frequency comes from the current sample, and any value of 200 or more is passed to
        // the library as 270. For example, 250 becomes 270, while 125 is passed unchanged.
        if (accFrequency >= 200) {
            accFrequency = 270;
        }

        result = BrirotroLibrary.detectActivityNew(calibration, buffer.accX, buffer.accY, buffer.accZ, accFrequency);

        return result;
    }

    /**
     * 获取deviceID 对应的校准值
     */
    public static double getCalibration(String deviceID) {
        // The value is stored as a float, so anything saved through setCalibration comes back at
        // float precision, widened to double.
        return VivaLINKMMKV.defaultMMKV().getFloat(calibrationKey(deviceID), DEFAULT_CALIBRATION);
    }

    /**
     * 设置要deviceID 对应的校准值
     */
    public static void setCalibration(String deviceID, double calibration) {
        VivaLINKMMKV.defaultMMKV().putFloat(calibrationKey(deviceID), (float) calibration);
    }
}
