package com.brirotro.sdk.health3;

import java.io.Serializable;

/**
 * Heart-rate monitoring mode of the watch: modeCode 170 on, 85 off, 136 automatic; value1 to
 * value4 are period, stop time, start time and interval.
 */
public class HeartRateMode implements Serializable {

    public int modeCode;
    public int value1;
    public int value2;
    public int value3;
    public int value4;
    public int mode;
}
