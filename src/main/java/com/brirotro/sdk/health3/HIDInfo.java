/*
 * Holds a single int isStart; being an int, it accepts any value, and a new object starts at 0.
 */
package com.brirotro.sdk.health3;

import java.io.Serializable;

public class HIDInfo implements Serializable {
    public static final long SERIAL_VERSION_UID = 1;

    public int isStart;

    @Override
    public String toString() {
        return "HIDInfo{" +
                "is_start=" + isStart +
                '}';
    }
}
