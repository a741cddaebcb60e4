/*
 * Checks whether Bluetooth LE can be used and reports problems as a bit mask, where 0 means none.
 * checkRuntime runs four steps in a fixed order, each OR-ing its flags into the running result.
 * The last step is a hook that version-specific subclasses override. The static entry point builds
 * one checker on first use, chosen by Android version, and the static helpers each test one bit of
 * a result.
 */
package com.brirotro.sdk.common.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Keep;

import com.brirotro.sdk.common.utils.PermissionHelper;

@Keep
public class BleRuntimeChecker {

    /**
     * The flags are distinct powers of two, so several problems combine in one int; the subclasses
     * add 32, 256, 4096 and 8192.
     */
    public static int CHECK_RESULT_OK = 0;

    public static int BLUETOOTH_NOT_ENABLED = 16;
    public static int BLUETOOTH_NOT_AVAILABLE = 8;
    public static int NO_BLUETOOTH_PERMISSION = 2;
    public static int NO_BLUETOOTH_ADMIN_PERMISSION = 4;
    public static int NOT_SUPPORT_BLE = 1;

    protected Context mContext;

    public BleRuntimeChecker(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * 检测ble运行环境
     */
    public static int checkBleRuntime(Context context) {
        return InternalSingleInstance.checkRuntime(context);
    }

    /**
     * Each helper is true when its bit is clear. For result 18 (2|16), hasBluetoothPermission and
     * isBluetoothEnable are false while isSupportBLE is true.
     */
    public static boolean hasBluetoothAdminPermission(int result) {
        return (result & NO_BLUETOOTH_ADMIN_PERMISSION) == 0;
    }

    public static boolean hasBluetoothPermission(int result) {
        return (result & NO_BLUETOOTH_PERMISSION) == 0;
    }

    public static boolean isBluetoothAvailable(int result) {
        return (result & BLUETOOTH_NOT_AVAILABLE) == 0;
    }

    public static boolean isBluetoothEnable(int result) {
        return (result & BLUETOOTH_NOT_ENABLED) == 0;
    }

    public static boolean isSupportBLE(int result) {
        return (result & NOT_SUPPORT_BLE) == 0;
    }

    public static class InternalSingleInstance {
        static BleRuntimeChecker runtimeChecker;

        private InternalSingleInstance() {
        }

        public static int checkRuntime(Context context) {
            // The checker is created on the first call only. Later calls reuse it, so its stored
            // mContext comes from the first caller's context.
            if (runtimeChecker == null) {
                createInstance(context);
            }
            return runtimeChecker.checkRuntime(context);
        }

        public static void createInstance(Context context) {
            // API 31 and later get BleRuntimeChecker31; older releases get BleRuntimeChecker23.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                runtimeChecker = new BleRuntimeChecker31(context);
            } else {
                runtimeChecker = new BleRuntimeChecker23(context);
            }
        }
    }

    public int checkRuntime(Context context) {
        // Starts at 0 and threads the value through each step; no step clears a bit that an
        // earlier step set.
        int result = CHECK_RESULT_OK;
        result = onBleSupportCheck(context, result);
        result = onBluetoothPermissionCheck(context, result);
        result = onBleServiceStateCheck(context, result);
        result = onSpecialAndroidVersionCheck(context, result);
        return result;
    }

    public int onBleServiceStateCheck(Context context, int result) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        // A missing adapter sets BLUETOOTH_NOT_AVAILABLE and a present but disabled one sets
        // BLUETOOTH_NOT_ENABLED, so at most one of the two is set.
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                result |= BLUETOOTH_NOT_ENABLED;
            }
        } else {
            result |= BLUETOOTH_NOT_AVAILABLE;
        }
        return result;
    }

    public int onBleSupportCheck(Context context, int result) {
        // Uses the application context stored at construction, not the argument.
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            result |= NOT_SUPPORT_BLE;
        }
        return result;
    }

    public int onBluetoothPermissionCheck(Context context, int result) {
        boolean hasBLEPermission = PermissionHelper.hasPermission(mContext, Manifest.permission.BLUETOOTH);
        if (!hasBLEPermission) {
            result |= NO_BLUETOOTH_PERMISSION;
        }
        boolean hasADMINBLEPermission = PermissionHelper.hasPermission(mContext, Manifest.permission.BLUETOOTH_ADMIN);
        if (!hasADMINBLEPermission) {
            result |= NO_BLUETOOTH_ADMIN_PERMISSION;
        }
        return result;
    }

    public int onSpecialAndroidVersionCheck(Context context, int result) {
        // The base hook adds nothing; subclasses add their version-specific bits here.
        return result;
    }
}
