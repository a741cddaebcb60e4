package com.brirotro.sdk.telephony;

import android.os.Build;

/**
 * Tells whether the gateway runs on a handset of the platform whose alert LED and telephony
 * services the gateway drives: such handsets name the platform maker as their manufacturer.
 */
public final class TelephonyChecker {

    private TelephonyChecker() {
    }

    public static boolean isSupported() {
        return "Ascom".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
