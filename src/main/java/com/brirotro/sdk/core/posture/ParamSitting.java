package com.brirotro.sdk.core.posture;

/**
 * The sitting calibration of one patch, as the native posture detector computes and takes it
 * back; Java only stores it (as JSON) and hands it on.
 */
public class ParamSitting {
    /** The direction of gravity (a unit vector) on the patch's axes while sitting. */
    public double x, y, z;
}
