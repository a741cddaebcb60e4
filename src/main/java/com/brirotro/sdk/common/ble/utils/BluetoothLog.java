/*
 * A static wrapper that fixes the tag, so every BLE message can be filtered under one name. Each
 * level forwards to the LogUtils method of the same level.
 */
package com.brirotro.sdk.common.ble.utils;

import com.brirotro.sdk.common.utils.log.LogUtils;

/**
 * Log of the BLE stack, under the tag "BluetoothLog".
 */
public class BluetoothLog {
    public static final String TAG = "BluetoothLog";

    public static void v(String msg) {
        LogUtils.v(TAG, msg);
    }

    public static void i(String msg) {
        LogUtils.i(TAG, msg);
    }

    public static void w(String msg) {
        LogUtils.w(TAG, msg);
    }

    public static void e(String msg) {
        LogUtils.e(TAG, msg);
    }

    public static void e(Throwable tr) {
        // Passes the same two true flags and throwable form that BrirotroCrashHandler uses, here
        // with an empty message.
        LogUtils.e(true, true, TAG, tr, "");
    }
}
