package com.brirotro.sdk.listener;

/**
 * Device and measuring state of the health monitor: reported battery, measure state (0 stopped,
 * 1 started) and sampling start/stop.
 */
public interface StateListener {

    void onBatteryReported(int battery);

    void onMeasureStateChanged(int state);

    void onStartSampling();

    void onStopSampling();
}
