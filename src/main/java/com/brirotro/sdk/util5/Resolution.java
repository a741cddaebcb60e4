package com.brirotro.sdk.util5;

/**
 * A unit of time by its length in milliseconds.
 */
public enum Resolution {
    SECOND(1000L);

    private final long factor;

    Resolution(long factor) {
        this.factor = factor;
    }

    /** Milliseconds in one unit. */
    public long getFactor() {
        return factor;
    }
}
