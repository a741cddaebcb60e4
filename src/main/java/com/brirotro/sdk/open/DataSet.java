package com.brirotro.sdk.open;

/**
 * One window of samples in the form BrirotroLibrary.estimate_bp takes: per sample its ECG, heart
 * rate and accelerometer axes with their time offsets.
 */
public class DataSet {
    public int magnification;
    public int acc_accuracy;
    public int[] hr;
    public int[][] ecg;
    public int[][] times;
    public int[][] x;
    public int[][] y;
    public int[][] z;
}
