package com.brirotro.sdk.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.brirotro.sdk.gatt.GattUuids;

import java.util.UUID;

/**
 * Turns the watch's notifications on or off: each call sets the characteristic's local
 * notification and writes its client configuration descriptor, whose write the GATT callback
 * reports.
 */
public class GattUtils {

    public static boolean enableNormalNotify(BluetoothGatt gatt, boolean enable) {
        return enableNotify(gatt, GattUuids.NORMAL_CHARACTERISTIC_UUID, enable);
    }

    public static boolean enableHealthNotify(BluetoothGatt gatt, boolean enable) {
        return enableNotify(gatt, GattUuids.HEALTH_CHARACTERISTIC_UUID, enable);
    }

    /**
     * The characteristic of that uuid in any of the discovered services, or null.
     */
    public static BluetoothGattCharacteristic findCharacteristic(BluetoothGatt gatt, UUID uuid) {
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    private static boolean enableNotify(BluetoothGatt gatt, UUID uuid, boolean enable) {
        if (gatt == null) {
            return false;
        }
        BluetoothGattCharacteristic characteristic = findCharacteristic(gatt, uuid);
        if (characteristic == null || !gatt.setCharacteristicNotification(characteristic, enable)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattUuids.CCC_DESCRIPTOR_UUID);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(descriptor);
    }
}
