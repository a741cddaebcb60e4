package com.brirotro.sdk.device;

/**
 * Receives the samples that a {@link ReplayThread} plays back: one value and its respiration
 * reading per sample.
 */
public interface DataListener {

    void onSample(int value, int resp);
}
