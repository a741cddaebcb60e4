package com.ellelor.communication.control;

/**
 * Settings of the PT3SBT thermometer.
 */
public class Pt3sbtProfile {

    /** The unit the thermometer shows. */
    public enum PT3SBT_UNIT {
        Centigrade,
        Fahrenheit
    }
}
