/*
 * Shared thresholds and time limits, kept as public static fields that are not final, so any
 * caller can reassign them at run time for all users.
 */
package com.brirotro.sdk.temperature;

public class ThermalConstants {

    public static float rawDeltaThreshold = 0.5f;
    public static float lowTemperatureLimit = 30f;
    public static float baseTemperature = 36.0f;
    public static int shortWindowSeconds = 360;//60*6;
    public static int mediumWindowSeconds = 420;//60*7;
    public static int longWindowSeconds = 780;//60*13;
    public static int maxTimeStamp = 2400;
    public static int fastTimeLimit = 180;
    public static int tenMinuteLimit = 600;

}
