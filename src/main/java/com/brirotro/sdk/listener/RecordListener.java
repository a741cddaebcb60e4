package com.brirotro.sdk.listener;

/**
 * Measurement results of the health monitor.
 */
public interface RecordListener {

    void onTemperature(double temperature);

    void onBloodPressure(int highValue, int lowValue, int heartRate);

    void onValuesUpdate(int spO2, int pr);
}
