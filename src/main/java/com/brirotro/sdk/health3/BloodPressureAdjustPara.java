/*
 * Carries a systolic and diastolic pair, with the inherited mode set to MODE_PRIMARY on
 * construction; toString prints only the two pressures, not mode.
 */
package com.brirotro.sdk.health3;

import java.io.Serializable;

public class BloodPressureAdjustPara extends AdjustParaBase implements Serializable {
    public static final long SERIAL_VERSION_UID = 1;

    public int systolic;// 收缩压
    public int diastolic;// 舒张压

    public BloodPressureAdjustPara() {
        this.mode = AdjustParaBase.MODE_PRIMARY;
    }

    @Override
    public String toString() {
        return "BloodPressureAdjustPara{" +
                "systolic=" + systolic +
                ", diastolic=" + diastolic +
                '}';
    }
}
