/*
 * Detects posture continuously for one device from a buffer of time-continuous samples, and stores
 * and loads calibration parameters in key-value storage. detectPosture tags each sample as
 * posture_calculating until the buffer is full. A time gap or a backwards timestamp restarts the
 * buffer. Once full, the native detector decides the state. The static get and put methods turn
 * parameters into UTF-8 JSON bytes under a key built from pose type and device id.
 */
package com.brirotro.sdk.data.stream.posture;

import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.core.posture.ParamLying;
import com.brirotro.sdk.core.posture.ParamSitting;
import com.brirotro.sdk.core.posture.PostureDetector;
import com.brirotro.sdk.core.posture.PostureState;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.open.VivaLINKMMKV;
import com.brirotro.sdk.sample4.SampleBuffer;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.utils.LogCommon;

import java.nio.charset.StandardCharsets;

public class PostureHandler {

    public static final String TAG = "PostureHandler";

    /**
     * Detector handle released in destroy.
     */
    private long postureInstance;
    private Device device;
    private boolean flash;
    private volatile SampleBuffer cache;
    private static final int sCacheSize = 30;

    public PostureHandler(Device device, boolean flash) {
        this.device = device;
        this.flash = flash;
        postureInstance = PostureDetector.getOrCreateInstance(device.getId(), flash);
        cache = new SampleBuffer();
    }

    /**
     * Only empties the buffer; destroy also releases the detector handle, so the handler must not
     * be used afterwards.
     */
    public void clear() {
        cache.reset();
    }

    public void destroy() {
        cache.reset();
        PostureDetector.releaseInstance(device.getId(), flash);
    }

    public PostureState detectPosture(SampleData sampleData) {
        // Returned and written into the sample on every path until the buffer is full.
        PostureState postureState = PostureState.posture_calculating;
        sampleData.putData(DataType.DataKey.posture, postureState.ordinal());
        if (!cache.isInitialized()) {
            int accFrequency = sampleData.getData(DataType.DataKey.accFrequency);
            int ecgFrequency = sampleData.getData(DataType.DataKey.ecgFrequency);
            int accAccuracy = sampleData.getData(DataType.DataKey.accAccuracy);
            // Buffer size and frequencies come from the first sample after construction or reset.
            cache.init(accFrequency, ecgFrequency, (Integer) accAccuracy, sCacheSize);
        }

        if (cache.size() == 0) {
            cache.add(sampleData);
            return postureState;
        }

        com.brirotro.sdk.model.SampleData pre = cache.get(cache.size() - 1);
        // Continuity check against the last buffered sample: with pre at 10000, a current time of
        // 12600 (gap 2600 > 2500) or 9000 (earlier) restarts the buffer with only this sample.
        if (sampleData.getTime() < pre.getTime() || sampleData.getTime() - pre.getTime() > 2500) {
            //invalid continuity.
            LogUtils.d(LogCommon.getPrefix(device) + ", detectPosture, discontinuous data: pre = " + pre.getTime() + ", current = " + sampleData.getTime());
            cache.reset();
            cache.add(sampleData);
            return postureState;
        }
        cache.add(sampleData);
        if (!cache.isFull()) {
            return postureState;
        }
        // The detector reads the buffered axes with accX.length as the sample count; its result
        // overwrites the calculating tag on this sample.
        postureState = PostureDetector.detectState(postureInstance, cache.accX,
                cache.accY, cache.accZ, cache.accX.length, cache.getAccAccuracy());
        sampleData.putData(DataType.DataKey.posture, postureState.ordinal());
        return postureState;
    }

    public static ParamLying getLyingParam(String deviceId) {
        // Returns null when nothing has been saved for this device and pose; the lying start check
        // relies on that for sitting.
        byte[] data = VivaLINKMMKV.defaultMMKV().decodeBytes(getKey(deviceId, PostureCalibrationHelper.CalibrationType.lying), null);
        if (data == null)
            return null;
        String lyingParamString = new String(data, StandardCharsets.UTF_8);
        ParamLying lying = GSON.fromJson(lyingParamString, ParamLying.class);
        return lying;
    }

    public static ParamSitting getSittingParam(String deviceId) {
        byte[] data = VivaLINKMMKV.defaultMMKV().decodeBytes(getKey(deviceId,PostureCalibrationHelper.CalibrationType.sitting), null);
        if (data == null)
            return null;
        String sittingParamString = new String(data, StandardCharsets.UTF_8);
        ParamSitting sitting = GSON.fromJson(sittingParamString, ParamSitting.class);
        return sitting;
    }

    public static void putLyingParam(String deviceId, ParamLying param) {
        String lyingParamString = GSON.toJson(param);
        byte[] data = lyingParamString.getBytes(StandardCharsets.UTF_8);
        // Overwrites any earlier parameters saved under the same key.
        VivaLINKMMKV.defaultMMKV().encode(getKey(deviceId,PostureCalibrationHelper.CalibrationType.lying), data);
    }

    public static void putSittingParam(String deviceId, ParamSitting param) {
        String sittingParamString = GSON.toJson(param);
        byte[] data = sittingParamString.getBytes(StandardCharsets.UTF_8);
        VivaLINKMMKV.defaultMMKV().encode(getKey(deviceId,PostureCalibrationHelper.CalibrationType.sitting), data);
    }

    public static String getKey(String deviceId, PostureCalibrationHelper.CalibrationType type) {
        // The enum's name is used as written with no separator before the id: sitting and "A1"
        // give "PostureHandler_sitting_calibrationA1".
        return "PostureHandler_" + type + "_calibration" + deviceId;
    }
}
