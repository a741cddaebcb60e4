/*
 * Replaces the inherited hook with a location-permission check for Android 6 and later. Because it
 * does not call the parent's hook, a result from this checker carries no storage bits.
 */
package com.brirotro.sdk.common.ble;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import com.brirotro.sdk.common.utils.PermissionHelper;

@Keep
@RequiresApi(api = Build.VERSION_CODES.M)
public class BleRuntimeChecker23 extends BleRuntimeChecker18 {
    public static int NO_LOCATION_PERMISSION = 4096;
    public static int LOCATION_NOT_ENABLED = 8192;

    public BleRuntimeChecker23(Context context) {
        super(context);
    }

    public static boolean hasLocationPermission(int result) {
        return (result & NO_LOCATION_PERMISSION) == 0;
    }

    public static boolean isLocationEnable(int result) {
        return (result & LOCATION_NOT_ENABLED) == 0;
    }

    @Override
    public int onSpecialAndroidVersionCheck(Context context, int result) {
        // Holding either the fine or the coarse location permission is enough to leave
        // NO_LOCATION_PERMISSION (4096) clear.
        boolean hasLocationPermission = PermissionHelper.hasPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) ||
                PermissionHelper.hasPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (!hasLocationPermission) {
            result |= NO_LOCATION_PERMISSION;
        }

        return result;
    }
}
