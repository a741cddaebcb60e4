/*
 * Holds current weather (type, temperature and its range, humidity, UV intensity, air-quality
 * index) plus a forecast array of WeatherFutureInfo, each with its own type and temperature range.
 * futures starts with three slots but no objects in them until a caller fills them. toString
 * prints the array through Arrays.toString, which shows an unfilled slot as null and a null array
 * as "null".
 */
package com.brirotro.sdk.health3;

import java.io.Serializable;
import java.util.Arrays;

public class WeatherInfo implements Serializable {
    public static final long SERIAL_VERSION_UID = 1;

    /**
     * The WEATHER_CODE_ values are static but not final, so they are not compile-time constants
     * and cannot serve as switch case labels; they run in order from 0x00 to 0x13.
     */
    public static int WEATHER_CODE_0 = 0x00;
    public static int WEATHER_CODE_1 = 0x01;
    public static int WEATHER_CODE_2 = 0x02;
    public static int WEATHER_CODE_3 = 0x03;
    public static int WEATHER_CODE_4 = 0x04;
    public static int WEATHER_CODE_5 = 0x05;
    public static int WEATHER_CODE_6 = 0x06;
    public static int WEATHER_CODE_7 = 0x07;
    public static int WEATHER_CODE_8 = 0x08;
    public static int WEATHER_CODE_9 = 0x09;
    public static int WEATHER_CODE_10 = 0x0A;
    public static int WEATHER_CODE_11 = 0x0B;
    public static int WEATHER_CODE_12 = 0x0C;
    public static int WEATHER_CODE_13 = 0x0D;
    public static int WEATHER_CODE_14 = 0x0E;
    public static int WEATHER_CODE_15 = 0x0F;
    public static int WEATHER_CODE_16 = 0x10;
    public static int WEATHER_CODE_17 = 0x11;
    public static int WEATHER_CODE_18 = 0x12;
    public static int WEATHER_CODE_19 = 0x13;

    public int type;
    public int temp;
    public int maxTemp;
    public int minTemp;
    public int humidity;
    public int uvIntensity;
    public int aqi;// 空气质量

    /**
     * All three slots are null at first; the field is public, so it can be replaced by an array of
     * any length, which toString prints as it is.
     */
    public WeatherFutureInfo[] futures = new WeatherFutureInfo[3];

    /**
     * A static nested class holds no link to an enclosing WeatherInfo, so instances can be built
     * on their own and placed in futures.
     */
    public static class WeatherFutureInfo {
        public int type;
        public int maxTemp;
        public int minTemp;

        @Override
        public String toString() {
            return "WeatherFutureInfo{" +
                    "type=" + type +
                    ", max_temp=" + maxTemp +
                    ", min_temp=" + minTemp +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "WeatherInfo{" +
                "type=" + type +
                ", temp=" + temp +
                ", max_temp=" + maxTemp +
                ", min_temp=" + minTemp +
                ", humidity=" + humidity +
                ", uv_intensity=" + uvIntensity +
                ", aqi=" + aqi +
                ", futures=" + Arrays.toString(futures) +
                '}';
    }
}
