/*
 * Result of a blood-pressure measurement: a status code from the STATUS_ constants plus the two
 * pressures read; a new object starts at status 0, which is STATUS_IDLE.
 */
package com.brirotro.sdk.health3;

import java.io.Serializable;

public class BloodPressureMeasureReplyData implements Serializable {
    public static final long SERIAL_VERSION_UID = 1;

    public static final int STATUS_IDLE = 0X00;
    public static final int STATUS_SUCCESS = 0X01;
    public static final int STATUS_FAILED = 0X02;
    public static final int STATUS_TIMEOUT = 0X03;
    public static final int STATUS_CANCELLED = 0X04;

    public int status;
    /**
     * The pressures default to 0, so a reading of 0 cannot be told apart from one never filled in.
     */
    public int systolicBp;// 收缩压
    public int diastolicBp;//舒张压(低压)

    @Override
    public String toString() {
        // The label printed is BloodPressureMeasureDeviceReplyData, not the class name, which
        // matters when searching logs.
        return "BloodPressureMeasureDeviceReplyData{" +
                "status=" + status +
                ", systolic_bp=" + systolicBp +
                ", diastolic_bp=" + diastolicBp +
                '}';
    }
}
