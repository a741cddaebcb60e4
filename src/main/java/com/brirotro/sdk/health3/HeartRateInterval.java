/*
 * Plain holder for heart-rate zone settings: three thresholds, the user's maximum rate and five
 * range values, all ints defaulting to 0. Nothing here relates the fields to each other or checks
 * their order.
 */
package com.brirotro.sdk.health3;

import java.io.Serializable;

public class HeartRateInterval implements Serializable {
    public static final long SERIAL_VERSION_UID = 1;

    public int burnFatThreshold;// 燃脂心率阈值
    public int aerobicThreshold;// 有氧心率阈值
    public int limitThreshold;// 极限心率阈值
    public int userMaxHr;
    public int heartRateRange1;
    public int heartRateRange2;
    public int heartRateRange3;
    public int heartRateRange4;
    public int heartRateRange5;

    @Override
    public String toString() {
        // The printed labels differ from the field names (limintThreshold, userMaxHR, range1 to
        // range5), so search logs by these labels.
        return "HeartRateInterval{" +
                "burnFatThreshold=" + burnFatThreshold +
                ", aerobicThreshold=" + aerobicThreshold +
                ", limintThreshold=" + limitThreshold +
                ", userMaxHR=" + userMaxHr +
                ", range1=" + heartRateRange1 +
                ", range2=" + heartRateRange2 +
                ", range3=" + heartRateRange3 +
                ", range4=" + heartRateRange4 +
                ", range5=" + heartRateRange5 +
                '}';
    }
}
