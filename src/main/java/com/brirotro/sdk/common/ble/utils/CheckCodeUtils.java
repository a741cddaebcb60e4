/*
 * Static helpers that answer yes-or-no questions about an int check code by forwarding it to
 * BleRuntimeChecker or its API-level variants, so callers can test one condition at a time without
 * using those classes directly. The scan and connect permission checks depend on the running API
 * level.
 */
package com.brirotro.sdk.common.ble.utils;

import android.os.Build;

import androidx.annotation.Keep;

import com.brirotro.sdk.common.ble.BleRuntimeChecker;
import com.brirotro.sdk.common.ble.BleRuntimeChecker18;
import com.brirotro.sdk.common.ble.BleRuntimeChecker23;
import com.brirotro.sdk.common.ble.BleRuntimeChecker31;

/**
 * Kept through code shrinking so these public checks stay callable by name.
 */
@Keep
public class CheckCodeUtils {

    public static boolean hasBluetoothAdminPermission(int code) {
        return BleRuntimeChecker.hasBluetoothAdminPermission(code);
    }

    public static boolean hasBluetoothConnectPermission(int code) {
        // Below Android 12 (API 31) the connect permission does not exist, so the code is not
        // consulted and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return BleRuntimeChecker31.hasBluetoothConnectPermission(code);
        }
        return true;
    }

    public static boolean hasBluetoothPermission(int code) {
        return BleRuntimeChecker.hasBluetoothPermission(code);
    }

    public static boolean hasBluetoothScanPermission(int code) {
        // As with the connect permission, older API levels have no scan permission, so true is
        // returned whatever the code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return BleRuntimeChecker31.hasBluetoothScanPermission(code);
        }
        return true;
    }

    public static boolean hasLocationPermission(int code) {
        return BleRuntimeChecker23.hasLocationPermission(code);
    }

    /**
     * Ignores the code and always returns true.
     */
    public static boolean hasSDCardPermission(int code) {
        // 本库不需要SD卡权限
        return true;
    }

    public static boolean isBluetoothAvailable(int code) {
        return BleRuntimeChecker.isBluetoothAvailable(code);
    }

    public static boolean isBluetoothEnable(int code) {
        return BleRuntimeChecker.isBluetoothEnable(code);
    }

    public static boolean isLocationEnable(int code) {
        return BleRuntimeChecker23.isLocationEnable(code);
    }

    public static boolean isSDCardAvailable(int code) {
        return BleRuntimeChecker18.isSDCardAvailable(code);
    }

    public static boolean isSupportBLE(int code) {
        return BleRuntimeChecker.isSupportBLE(code);
    }
}
