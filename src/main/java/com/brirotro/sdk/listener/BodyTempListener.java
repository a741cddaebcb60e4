package com.brirotro.sdk.listener;

/**
 * The body temperature (°C, one decimal) that a body-temperature measurement computed.
 */
public interface BodyTempListener {

    void onBodyTemperature(double temperature);
}
