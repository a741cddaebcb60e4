package com.brirotro.sdk.algorithm;

/**
 * A detected extreme of a signal: its sample position, its value and its kind.
 */
public final class PeakPoint {
    public final long position;
    public final double value;
    public final int type;
    /** Set by the analyzer once the point is classified (peak, trough, rejected). */
    public int mark;

    public PeakPoint(long position, double value, int type) {
        this.position = position;
        this.value = value;
        this.type = type;
    }
}
