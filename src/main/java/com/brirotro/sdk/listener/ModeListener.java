package com.brirotro.sdk.listener;

/**
 * ECG stream of the health monitor: key values, signal quality (0 = good), finger detection and
 * the samples themselves (an int[] or an Integer).
 */
public interface ModeListener {

    void onEcgKeyValue(int key, int value);

    void onSignalQuality(int quality);

    void onFingerDetected(boolean detected);

    void onData(Object data);
}
