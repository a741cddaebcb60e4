package com.brirotro.sdk.core.posture;

/**
 * What the posture detector reports for a window of motion samples; samples store its ordinal.
 */
public enum PostureState {
    posture_calculating,
    sitting_calibrating,
    lying_calibrating,
    /** Upright: gravity nearer the calibrated sitting direction. */
    sitting,
    /** Gravity nearer the calibrated lying direction. */
    lying;

    /** The state of a native detector result; results it does not know read as still calculating. */
    public static PostureState fromValue(int value) {
        PostureState[] states = values();
        return value >= 0 && value < states.length ? states[value] : posture_calculating;
    }
}
