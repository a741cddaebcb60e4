package com.brirotro.sdk.health3;

import java.io.Serializable;

/**
 * Display units of the watch, one code each for unit0 to unit7.
 */
public class UnitSetting implements Serializable {

    public int unit0;
    public int unit1;
    public int unit2;
    public int unit3;
    public int unit4;
    public int unit5;
    public int unit6;
    public int unit7;
}
