/*
 * Parameter object with no fields of its own; its constructor sets the inherited mode to
 * MODE_SECONDARY, which is all that sets it apart from BloodPressureAdjustPara.
 */
package com.brirotro.sdk.health3;

import java.io.Serializable;

public class BloodPressureAdjustModePara extends AdjustParaBase implements Serializable {
    public static final long SERIAL_VERSION_UID = 1;

    public BloodPressureAdjustModePara() {
        this.mode = AdjustParaBase.MODE_SECONDARY;
    }
}
