/*
 * Static switches that decide whether a debug message passes, using a global enabled flag, a mode
 * string and a list of allowed levels shared by every caller.
 */
package com.brirotro.sdk.log4;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class DebugLog {

    public static final String TAG = "com.brirotro.sdk.vvk.vve";

    /**
     * The static block fills this with LEVEL_ONE and LEVEL_TWO, so by default LEVEL_THREE passes
     * only in plugin.debug mode.
     */
    public static List<Integer> allowedLevels = new ArrayList<>();

    public static final int LEVEL_ONE = 0x01;

    public static final int LEVEL_TWO = 0x02;

    public static final int LEVEL_THREE = 0x03;

    /**
     * Static and shared by all callers; disable() and enable() switch it for everyone.
     */
    public static boolean enabled = true;

    public static String logMode = "test";

    static {
        allowedLevels.add(LEVEL_ONE);
        allowedLevels.add(LEVEL_TWO);
    }

    public static String getTag(Object owner) {
        return "Dev-BLE";
    }

    public static void log(final Object owner, final String message, final int level) {
        // Returns at once for an empty message or when disabled. In plugin.debug mode, levels one
        // to three pass. In any other mode, only the levels in allowedLevels pass.
        if (TextUtils.isEmpty(message) || !enabled) return;
        if (getLogMode().equals("plugin.debug")) {
            if (level == LEVEL_ONE) {
                getTag(owner);
            }
            if (level == LEVEL_TWO) {
                getTag(owner);
            }
            if (level == LEVEL_THREE) {
                getTag(owner);
            }
        } else if (allowedLevels.contains(level)) {
            getTag(owner);
        }
    }

    public static void setLogMode(String logMode) {
        DebugLog.logMode = logMode;
    }

    public static void disable() {
        enabled = false;
    }


    public static void enable() {
        enabled = true;
    }

    public static String getLogMode() {
        return logMode;
    }
}
