package com.ellelor.communication.control;

/**
 * Settings of the BG1A glucose meter.
 */
public class Bg1aProfile {

    /** What a measurement reads: blood, or the control solution that checks the meter. */
    public enum Bg1aModeType {
        BloodMode,
        CtlMode
    }
}
