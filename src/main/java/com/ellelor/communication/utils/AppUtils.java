/*
 * Asks Android's package manager whether the phone has the Bluetooth Low Energy feature; the class
 * holds only static helpers.
 */
package com.ellelor.communication.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about the phone.
 */
public final class AppUtils {

    private AppUtils() {
    }

    public static boolean isSupportBLE(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
