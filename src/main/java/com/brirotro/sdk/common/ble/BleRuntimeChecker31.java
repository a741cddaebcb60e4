/*
 * Keeps the parent checker's bitmask and adds two bits to it, one for each Android 12 Bluetooth
 * permission. A set bit means that permission is missing. The static helpers read a result back by
 * testing its bit. The incoming result is ORed into, never reset, so bits the caller set earlier
 * survive.
 */
package com.brirotro.sdk.common.ble;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import androidx.annotation.Keep;
import androidx.annotation.RequiresApi;

import com.brirotro.sdk.common.utils.PermissionHelper;

/**
 * Android 12 and later: Bluetooth use needs the BLUETOOTH_SCAN and BLUETOOTH_CONNECT runtime
 * permissions (bits 64 and 128) in place of BLUETOOTH and BLUETOOTH_ADMIN.
 */
@Keep
@RequiresApi(api = Build.VERSION_CODES.S)
public class BleRuntimeChecker31 extends BleRuntimeChecker23 {
    /**
     * These are separate powers of two, so both fit in one int: with both permissions missing the
     * result gains 64 | 128 = 192.
     */
    public static int NO_BLUETOOTH_SCAN_PERMISSION = 64;
    public static int NO_BLUETOOTH_CONNECT_PERMISSION = 128;

    public BleRuntimeChecker31(Context context) {
        super(context);
    }

    /**
     * A clear bit means granted. With 192 this and hasBluetoothConnectPermission both return
     * false; with 128 alone this returns true.
     */
    public static boolean hasBluetoothScanPermission(int result) {
        return (result & NO_BLUETOOTH_SCAN_PERMISSION) == 0;
    }

    public static boolean hasBluetoothConnectPermission(int result) {
        return (result & NO_BLUETOOTH_CONNECT_PERMISSION) == 0;
    }

    @Override
    public int onBluetoothPermissionCheck(Context context, int result) {
        // The check uses the stored mContext, not the context argument.
        if (!PermissionHelper.hasPermission(mContext, Manifest.permission.BLUETOOTH_SCAN)) {
            result |= NO_BLUETOOTH_SCAN_PERMISSION;
        }
        if (!PermissionHelper.hasPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT)) {
            result |= NO_BLUETOOTH_CONNECT_PERMISSION;
        }
        return result;
    }
}
