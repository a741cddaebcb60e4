/*
 * Fronts the inherited LogUtils level methods with fixed flag pairs and defaults for this SDK. The
 * print methods pass false then true as the two leading flags, and the write methods pass true
 * then false. Each variant comes with and without a tag: VITALSDK_TAG is used when none is given,
 * and null is always passed as the fourth argument. init hands LogUtils the default tag and the
 * log directory. @Keep keeps the class and its members through code shrinking, so they can still
 * be found by name.
 */
package com.brirotro.sdk.common.utils.log;

import android.content.Context;

import androidx.annotation.Keep;

/**
 * @description Log tools
 * <p><p/>
 */
@Keep
public class VitalLog extends LogUtils {

    /**
     * Default tag for the one-argument print and write methods, and the tag given to
     * LogUtils.init.
     */
    private static String VITALSDK_TAG = "VitalSDK";

    private static String VITALSDK_ROOT_DIR = "vitalsdk";

    /**
     * Resolves to "vitalsdk/logs" and is passed as the directory argument of LogUtils.init.
     */
    private static String VITALSDK_LOG_DIR = VITALSDK_ROOT_DIR + "/logs";

    /**********************************print log**********************************/

    public static void printV(String msg) {
        // Calls the inherited static v; the class prefix selects the same method as the bare calls
        // below.
        VitalLog.v(false, true, VITALSDK_TAG, null, msg);
    }

    public static void printD(String msg) {
        d(false, true, VITALSDK_TAG, null, msg);
    }

    public static void printI(String msg) {
        i(false, true, VITALSDK_TAG, null, msg);
    }

    public static void printW(String msg) {
        w(false, true, VITALSDK_TAG, null, msg);
    }

    public static void printE(String msg) {
        e(false, true, VITALSDK_TAG, null, msg);
    }

    public static void printWTF(String msg) {
        wtf(false, true, VITALSDK_TAG, null, msg);
    }

    /**********************************write log**********************************/

    public static void writeD(String msg) {
        // The write variants swap the flags to true, false and otherwise match the print method of
        // the same level.
        d(true, false, VITALSDK_TAG, null, msg);
    }

    public static void writeV(String msg) {
        v(true, false, VITALSDK_TAG, null, msg);
    }

    public static void writeI(String msg) {
        i(true, false, VITALSDK_TAG, null, msg);
    }

    public static void writeW(String msg) {
        w(true, false, VITALSDK_TAG, null, msg);
    }

    public static void writeE(String msg) {
        e(true, false, VITALSDK_TAG, null, msg);
    }

    public static void writeWTF(String msg) {
        wtf(true, false, VITALSDK_TAG, null, msg);
    }

    /**********************************print log with tag/msg**********************************/

    public static void printV(String tag, String msg) {
        // A caller-chosen tag replaces VITALSDK_TAG; the flags match the one-argument print
        // methods.
        v(false, true, tag, null, msg);
    }

    public static void printD(String tag, String msg) {
        d(false, true, tag, null, msg);
    }

    public static void printI(String tag, String msg) {
        i(false, true, tag, null, msg);
    }

    public static void printW(String tag, String msg) {
        w(false, true, tag, null, msg);
    }

    public static void printE(String tag, String msg) {
        e(false, true, tag, null, msg);
    }

    public static void printWTF(String tag, String msg) {
        wtf(false, true, tag, null, msg);
    }

    /**********************************write log with tag/msg**********************************/

    public static void writeD(String tag, String msg) {
        // A caller-chosen tag with the write flag pair true, false.
        d(true, false, tag, null, msg);
    }

    public static void writeV(String tag, String msg) {
        v(true, false, tag, null, msg);
    }

    public static void writeI(String tag, String msg) {
        i(true, false, tag, null, msg);
    }

    public static void writeW(String tag, String msg) {
        w(true, false, tag, null, msg);
    }

    public static void writeE(String tag, String msg) {
        e(true, false, tag, null, msg);
    }

    public static void writeWTF(String tag, String msg) {
        wtf(true, false, tag, null, msg);
    }

    /**********************************init**********************************/

    public static void init(Context context) {
        // Binds LogUtils to this SDK's default tag and log directory.
        LogUtils.init(context, VITALSDK_TAG, VITALSDK_LOG_DIR);
    }
}
