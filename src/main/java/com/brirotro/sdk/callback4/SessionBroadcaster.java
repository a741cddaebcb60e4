/*
 * Declares the callback that passes GATT write results and characteristic-change notifications to
 * session listeners.
 */
package com.brirotro.sdk.callback4;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Holder of the GATT session listener kept in CallbackRegistry.sessionListeners.
 */
public class SessionBroadcaster {
    public interface SessionListener {
        /**
         * status is the GATT status code that Android reports for the write.
         */
        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }
}
