/*
 * Stateless helpers over the platform Bluetooth API. They cover property-bit tests on
 * characteristics, device lookup by MAC, GATT connection state through BluetoothManager, PHY
 * support checks and the reflective cache refresh. Every characteristic test returns false for
 * null rather than throwing.
 */
package com.brirotro.sdk.common.ble.utils;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.lang.reflect.Method;

/**
 * The annotation only silences lint; it grants no permission.
 */
@SuppressLint("MissingPermission")
public class BluetoothUtils {

    public static boolean isCharacteristicReadable(BluetoothGattCharacteristic c) {
        return c != null && (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
    }

    public static boolean isCharacteristicWritable(BluetoothGattCharacteristic c) {
        // Either write property is enough. A characteristic with only WRITE_NO_RESPONSE counts as
        // writable here and also passes the no-response test below.
        return c != null && (c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0;
    }

    public static boolean isCharacteristicNoRspWritable(BluetoothGattCharacteristic c) {
        return c != null && (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
    }

    public static boolean isCharacteristicNotifyable(BluetoothGattCharacteristic c) {
        return c != null && (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
    }

    public static boolean isCharacteristicIndicatable(BluetoothGattCharacteristic c) {
        return c != null && (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
    }

    public static BluetoothDevice getRemoteDevice(String mac) {
        // getDefaultAdapter is null on hardware without Bluetooth, and getRemoteDevice throws
        // IllegalArgumentException for a malformed MAC. Neither case is handled here.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /** True when the adapter knows the device's type, that is, it was seen or bonded before. */
    public static boolean isCached(String mac) {
        // getRemoteDevice returns an object for any well-formed address, so its type is the only
        // sign that the adapter has met the device.
        return getRemoteDevice(mac).getType() != BluetoothDevice.DEVICE_TYPE_UNKNOWN;
    }

    private static int gattState(Context context, String mac) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Asks the system for the GATT profile state, so the answer reflects the link even when
        // this process holds no BluetoothGatt for it.
        return manager.getConnectionState(getRemoteDevice(mac), BluetoothProfile.GATT);
    }

    public static boolean isDeviceConnected(Context context, String mac) {
        // STATE_CONNECTING and STATE_DISCONNECTING make both this and isDeviceDisconnected false.
        return gattState(context, mac) == BluetoothProfile.STATE_CONNECTED;
    }

    public static boolean isDeviceDisconnected(Context context, String mac) {
        return gattState(context, mac) == BluetoothProfile.STATE_DISCONNECTED;
    }

    public static boolean isLe2MPhySupported(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter gives false, and so does a missing feature.
        return manager.getAdapter() != null && manager.getAdapter().isLe2MPhySupported();
    }

    public static boolean isLeCodedPhySupported(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager.getAdapter() != null && manager.getAdapter().isLeCodedPhySupported();
    }

    /** Calls the hidden BluetoothGatt.refresh(), which drops the cached services. */
    public static boolean refreshGattCache(BluetoothGatt gatt) {
        if (gatt == null) {
            return false;
        }
        try {
            // refresh is public but hidden from the SDK stubs, so it can only be reached by
            // reflection. getMethod finds public methods only.
            Method refresh = gatt.getClass().getMethod("refresh");
            // The Boolean result is unboxed. Any reflective failure lands in the catch and yields
            // false, after being logged.
            return (Boolean) refresh.invoke(gatt);
        } catch (Exception e) {
            BluetoothLog.e("refreshGattCache failed: " + e);
            return false;
        }
    }
}
