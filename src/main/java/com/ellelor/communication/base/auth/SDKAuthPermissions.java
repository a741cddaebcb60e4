package com.ellelor.communication.base.auth;

import android.content.Context;

/**
 * Tells whether the loaded iHealth licence authorises a device type. The licence's verification
 * key is not part of this program, so no licence is ever accepted and no device type is
 * authorised: the check stays in force.
 */
public final class SDKAuthPermissions {

    private SDKAuthPermissions() {
    }

    public static boolean isAuthenticated(Context context, String deviceType) {
        return false;
    }
}
