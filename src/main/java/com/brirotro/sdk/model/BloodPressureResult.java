package com.brirotro.sdk.model;

/**
 * The outcome of the oscillometric blood-pressure computation: the filtered waveform, the pressure
 * and amplitude of each detected pulse, and the detected and systolic points.
 */
public final class BloodPressureResult {
    public int[] waveform;
    public int[] pressures;
    public int[] amplitudes;
    public int[] peakPositions;
    public int systolicThreshold;
    public int systolicIndex;
    public int systolicPressure;
    public int maxPressure;
    public int maxAmplitude;
    public int threshold;
    public int maxIndex;
    public int peakCount;
    public int detectedIndex;
    public int detectedPressure;
}
