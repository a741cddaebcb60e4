/*
 * Extends the base check with external storage. Its hook flags storage that is not mounted (32)
 * and a missing WRITE_EXTERNAL_STORAGE grant (256), on top of the Bluetooth bits set by the
 * earlier steps.
 */
package com.brirotro.sdk.common.ble;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import com.brirotro.sdk.common.utils.PermissionHelper;

@Keep
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleRuntimeChecker18 extends BleRuntimeChecker {

    public static int SDCARD_NOT_AVAILABLE = 32;
    public static int NO_SDCARD_PERMISSION = 256;

    public BleRuntimeChecker18(Context context) {
        super(context);
    }

    public static boolean hasSDCardPermission(int result) {
        return (result & NO_SDCARD_PERMISSION) == 0;
    }

    public static boolean isSDCardAvailable(int result) {
        return (result & SDCARD_NOT_AVAILABLE) == 0;
    }

    @Override
    public int onSpecialAndroidVersionCheck(Context context, int result) {
        // Any state other than MEDIA_MOUNTED, including a read-only mount, sets
        // SDCARD_NOT_AVAILABLE.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            result |= SDCARD_NOT_AVAILABLE;
        boolean hasDiskPermission = PermissionHelper.hasPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!hasDiskPermission) {
            result |= NO_SDCARD_PERMISSION;
        }
        return result;
    }
}
