/*
 * Keeps one native posture instance per device id and real-time flag in a static map keyed by
 * buildKey. getOrCreateInstance creates an instance on first request, stores it, then loads any
 * saved sitting and lying parameters from PostureHandler into it through initParams.
 * releaseInstance removes the entry and destroys the native instance. The lifecycle methods are
 * synchronized on the class, so creation and release never interleave, and detectState maps the
 * native posture code to a PostureState.
 */
package com.brirotro.sdk.core.posture;

import com.brirotro.sdk.data.stream.posture.PostureHandler;
import com.brirotro.sdk.loader.NativeLoader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PostureDetector {
    public static Map<String, Long> instances = new ConcurrentHashMap<>();

    public static synchronized long getOrCreateInstance(String deviceId, boolean isAlgoRealTime) {
        String key = buildKey(deviceId, isAlgoRealTime);
        Long instanceId = instances.get(key);
        if (instanceId == null) {
            instanceId = create_posture_instance();
            // The handle must be in the map before initParams runs, because initParams looks it up
            // there and returns early when it is absent.
            instances.put(key, instanceId);
            initParams(deviceId, isAlgoRealTime);
        }

        return instanceId.longValue();
    }

    public static synchronized void releaseInstance(String deviceId, boolean isAlgoRealTime) {
        String key = buildKey(deviceId, isAlgoRealTime);
        // Unknown keys return without any native call, so releasing twice does nothing the second
        // time.
        if (!instances.containsKey(key)) {
            return;
        }
        Long instanceId = instances.remove(key);
        if (instanceId != null) {
            destroy_posture_instance(instanceId.longValue());
        }
    }

    public static String buildKey(String deviceId, boolean isAlgoRealTime) {
        // Example: device "A1" with the flag true gives posture_detector_key_A1_true, so one
        // device can hold two instances, one per flag value.
        return "posture_detector_key_" + deviceId + "_" + isAlgoRealTime;
    }

    public static synchronized void initParams(String deviceId, boolean isAlgoRealTime) {
        String key = buildKey(deviceId, isAlgoRealTime);
        Long instanceId = instances.get(key);
        if (instanceId == null) {
            return;
        }
        ParamSitting param = PostureHandler.getSittingParam(deviceId);
        // Each parameter set is pushed only when PostureHandler returns one; a null skips that
        // native call.
        if (param != null) {
            init_sitting_param(instanceId.longValue(), param);
        }

        ParamLying lying_param = PostureHandler.getLyingParam(deviceId);
        if (lying_param != null) {
            init_lying_param(instanceId.longValue(), lying_param);
        }
    }

    public static native void init_sitting_param(long instanceId, ParamSitting param);

    public static native void init_lying_param(long instanceId, ParamLying param);

    public static native ParamSitting update_sitting_calibration(long instanceId, int[] x_axis, int[] y_axis, int[] z_axis, int len, int axis);

    public static native ParamLying update_lying_calibration(long instanceId, int[] x_axis, int[] y_axis, int[] z_axis, int len, int axis);

    public static native ParamSitting get_sitting_param(long instanceId);

    public static native ParamLying get_lying_param(long instanceId);

    public static native int detect_posture(long instanceId, int[] x_axis, int[] y_axis, int[] z_axis, int len, int axis);

    public static native long create_posture_instance();

    public static native void destroy_posture_instance(long instanceId);

    public static PostureState detectState(long instanceId, int[] x_axis, int[] y_axis, int[] z_axis, int len, int axis) {
        return PostureState.fromValue(detect_posture(instanceId, x_axis, y_axis, z_axis, len, axis));
    }

    static {
        NativeLoader.loadLibrary();
    }
}
