/*
 * Holds a per-instance hand value, which toString prints, plus two static values.
 */
package com.brirotro.sdk.health3;

import java.io.Serializable;

public class HandWearMode implements Serializable {
    public static final long SERIAL_VERSION_UID = 1;
    /**
     * defaultHand and lastHand are static and not final, so all instances share one copy and any
     * write is seen everywhere; they start at 1 and 0.
     */
    public static int defaultHand = 0x01;
    public static int lastHand;

    public int hand;

    @Override
    public String toString() {
        return "HandWearMode{" +
                "hand=" + hand +
                '}';
    }
}
