/*
 * Holds one flag meant to be FLAG_STANDARD, FLAG_FAST or FLAG_SLOW; nothing here checks the value,
 * and a new object starts at 0, which matches none of the three.
 */
package com.brirotro.sdk.health3;

import java.io.Serializable;

public class BloodPressureMeasurePara implements Serializable {
    public static final long SERIAL_VERSION_UID = 1;

    public static final int FLAG_STANDARD = 0x01;

    public static final int FLAG_FAST = 0x02;

    public static final int FLAG_SLOW = 0x03;

    public int flag;// 可取 FLAG_STANDARD/FLAG_FAST/FLAG_SLOW

    @Override
    public String toString() {
        return "BloodPressureMeasurePara{" +
                "flag=" + flag +
                '}';
    }
}
