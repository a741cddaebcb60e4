/*
 * Holds measurement state as public static fields, together with unit conversions and a
 * blood-pressure grading rule. Every field except the two unit names is mutable and global, so any
 * class can read or change the readings, flags and counters. resetCounters clears only the six
 * reading fields. The flags, lists and text fields keep their values. Both conversions round half
 * up through BigDecimal: toMmHg to a whole number and toKpa to one decimal place.
 */
package com.brirotro.sdk.util;

import com.brirotro.sdk.model.Measurement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PressureUtils {


    public static final String KPA_UNIT = "kPa";
    public static final String MMHG_UNIT = "mmHg";
    public static String deviceAddress = "";
    public static List<Measurement> measurements = new ArrayList<Measurement>();
    public static int progressValue = 0;
    public static int rangeLow;
    public static int rangeMid;
    public static int rangeHigh;
    public static int pressureValue = 0;
    public static int pulseValue = 0;
    public static int systolicValue = 0;
    public static int diastolicValue = 0;
    public static int resultCode = 0;
    /**
     * Starts as null, not as either unit constant.
     */
    public static String currentUnit;
    public static String statusText = "";
    public static int errorCode = 0;
    public static int packetCount = 0;
    public static int sampleIndex = 0;
    public static int dataIndex = 0;
    public static int retryCount = 0;
    public static int timeoutCount = 0;
    public static boolean ready = false;
    public static boolean autoSave = true;
    public static boolean finished = false;
    public static boolean measuring = false;
    public static boolean verbose;
    public static boolean connected = false;
    public static boolean visible = true;
    public static boolean cancelled = false;
    public static boolean debugMode = false;
    public static boolean uploading = false;
    public static String lastMessage = "";
    public static boolean enabled = true;
    public static boolean paused = false;
    public static String defaultValue = "0";
    public static List<String> logLines = new ArrayList<>();
    public static boolean calibrating = false;
    public static boolean busyFlag = false;
    public static boolean ackFlag = false;
    public static boolean responded = false;
    public static boolean lockFlag = false;
    public static boolean waiting = false;
    public static boolean timedOut = false;
    public static int channelIndex = 0;
    public static String enableState = "";
    public static String versionText = "";
    public static int valueA = 0;
    public static int valueB = 0;
    public static int valueC = 0;
    public static String textC = "";
    public static int sendCount = 0;
    public static int actionCount = 0;
    public static int ackCount = 0;
    public static int resetCounter = 0;
    public static int statusCode = 0;

    /**
     * 16.0 kPa × 7.500617 = 120.00987, which rounds half up to 120. BigDecimal takes the exact
     * binary value of the float, so near-halfway products round by that value.
     */
    public static int toMmHg(float kpaValue) {
        return new BigDecimal(kpaValue * 7.500617f).setScale(0, BigDecimal.ROUND_HALF_UP)
                .intValue();
    }

    /**
     * 120 mmHg × 0.1333224 = 15.998688, which rounds to one decimal as 16.0, so toMmHg(toKpa(120))
     * returns 120 again.
     */
    public static float toKpa(int mmHgValue) {
        return new BigDecimal(0.1333224f * mmHgValue).setScale(1, BigDecimal.ROUND_HALF_UP)
                .floatValue();
    }

    /**
     * Returns a grade from 0 to 6, chosen mainly by systolic: 180 or more gives 6, 161–179 gives
     * 5, 141–160 gives 4, 131–140 gives 3, 91–120 gives 1 and 90 or less gives 0. Diastolic is
     * read only when systolic is 121–130, so (150, 70) gives 4, (125, 95) gives 4, (125, 70) gives
     * 1 and (100, 120) still gives 1.
     */
    public static int classifyPressure(int systolic, int diastolic) {
        if (systolic >= 180) {
            return 6;
        } else if (systolic > 160) {
            return 5;
        } else if (systolic > 140) {
            return 4;
        } else if (systolic > 130) {
            return 3;
        } else if (systolic > 120) {
            if (diastolic >= 110) {
                return 6;
            } else if (diastolic > 100) {
                return 5;
            } else if (diastolic > 90) {
                return 4;
            } else if (diastolic > 85) {
                return 3;
            } else if (diastolic > 80) {
                return 2;
            } else if (diastolic > 50) {
                return 1;
            } else {
                return 0;
            }
        } else if (systolic > 90) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Accepts only letters, digits, underscore and the CJK range U+4E00–U+9FA5. Because of the *,
     * an empty string matches and returns true.
     */
    public static boolean isAlphanumeric(String email) {
        Pattern p = Pattern.compile("[a-zA-Z_0-9\u4e00-\u9fa5]*");
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * Zeroes the six reading fields only; flags, counters such as packetCount, the measurement
     * list and the unit keep their values.
     */
    public static void resetCounters() {
        systolicValue = 0;
        pressureValue = 0;
        pulseValue = 0;
        diastolicValue = 0;
        progressValue = 0;
        resultCode = 0;
    }
}
