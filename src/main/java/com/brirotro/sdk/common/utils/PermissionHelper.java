/*
 * Tells whether the app holds one permission; any checkSelfPermission result other than
 * PERMISSION_GRANTED gives false.
 */
package com.brirotro.sdk.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionHelper {

    public static boolean hasPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
