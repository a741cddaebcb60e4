package com.zendatro.whealthService.task;

/**
 * Body temperature from the two sensors of a body-temperature measurement: the body surface (BT)
 * loses heat to the environment (ET), so the core lies above the surface by a share of their
 * difference (heat-balance estimate, share 0.19).
 */
public final class TempTranslate {

    public static final double SURFACE_LOSS = 0.19;

    public static double getBodyTemp(float tempET, float tempBT) {
        return tempBT + SURFACE_LOSS * (tempBT - tempET);
    }
}
