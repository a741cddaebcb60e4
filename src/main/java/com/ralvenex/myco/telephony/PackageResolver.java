package com.ralvenex.myco.telephony;

import android.os.Build;

/**
 * Picks the dialer package that serves telephony requests: the handset's own dialer from
 * Android 12 on, the stock dialer before.
 */
final class PackageResolver {

    private PackageResolver() {
    }

    static boolean is12plus() {
        return Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]) >= 12;
    }

    static String getTargetPackageName() {
        return is12plus() ? "com.ralvenex.myco.dialer" : "com.android.dialer";
    }
}
