/*
 * Static logging entry points named after log levels (e, wtf, d, i, v, w), each taking a tag and a
 * message and doing its work only inside a BuildConfig.DEBUG check, so release builds skip the
 * body.
 */
package com.brirotro.no.nordicsemi.android.nrftoolbox.utility;

import com.brirotro.sdk.common.BuildConfig;

public class DebugLogger {

    public static void e(final String tag, final String msg) {
        if (BuildConfig.DEBUG) {

        }
    }

    public static void wtf(final String tag, final String msg) {
        if (BuildConfig.DEBUG) {

        }
    }

    /**
     * Variant of e that also takes a Throwable; wtf has the same pair of overloads.
     */
    public static void e(final String tag, final String msg, final Throwable tr) {
        if (BuildConfig.DEBUG) {

        }
    }

    public static void wtf(final String tag, final String msg, final Throwable tr) {
        if (BuildConfig.DEBUG) {

        }
    }

    public static void d(final String tag, final String msg) {
        if (BuildConfig.DEBUG) {

        }
    }

    public static void i(final String tag, final String msg) {
        if (BuildConfig.DEBUG) {

        }
    }

    public static void v(final String tag, final String msg) {
        if (BuildConfig.DEBUG) {

        }
    }

    public static void w(final String tag, final String msg) {
        if (BuildConfig.DEBUG) {

        }
    }
}
