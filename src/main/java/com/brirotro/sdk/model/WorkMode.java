package com.brirotro.sdk.model;

/**
 * The patch's streaming mode: ECG and accelerometer, RRI and accelerometer, RRI and ECG, or RRI
 * only. The number is the mode's code in the patch's commands.
 */
public enum WorkMode {
    ZERO_ECGACC, ONE_RRIACC, TWO_RRIECG, THREE_RRI;

    public static WorkMode valueOf(int code) {
        return values()[code];
    }
}
