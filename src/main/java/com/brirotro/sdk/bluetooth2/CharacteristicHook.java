/*
 * Static holder for one process-wide processor that takes a Bluetooth GATT characteristic and
 * returns one, set either directly through the public field or through setHook.
 */
package com.brirotro.sdk.bluetooth2;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Holds an optional global processor for Bluetooth GATT characteristics.
 */
public class CharacteristicHook {
    /**
     * Starts as null, so getHook returns null until a processor is set.
     */
    public static Processor hook;

    public static Processor getHook() {
        return hook;
    }

    public static void setHook(Processor hook) {
        CharacteristicHook.hook = hook;
    }

    public interface Processor {
        BluetoothGattCharacteristic process(BluetoothGattCharacteristic characteristic);
    }
}
