package com.brirotro.sdk.device;

/**
 * The cuff-pressure samples of the measurement in progress: the shared sample array and how many
 * of its values this measurement holds.
 */
public class SampleBuffer {

    public static int[] samples = new int[0];

    public int sampleLength;
}
