package com.brirotro.sdk.packetloss;

/**
 * Tells whether a sample breaks the stream's continuity, by the rule that the chain's steps use:
 * a time not later than the last one (a repeated or older sample), or 2.5 s or more after it.
 */
public class PackageValidator {

    public static final long MAX_GAP_MS = 2500;

    public boolean isRepeatedDiscontinuity(long timestamp, long lastTimestamp) {
        long diff = timestamp - lastTimestamp;
        return diff <= 0 || diff >= MAX_GAP_MS;
    }
}
