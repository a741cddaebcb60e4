/*
 * Groups two nested interfaces for Android Bluetooth GATT use: one exposes a BluetoothGatt handle
 * with a connected flag, the other receives characteristic change, write, reliable-write and
 * descriptor-write events. The outer class has no members of its own.
 */
package com.brirotro.sdk.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public class GattCallbacks {

    public interface GattConnection {

        BluetoothGatt getGatt();

        void setConnected(boolean connected);

        boolean isConnected();
    }

    public interface GattCallback {

        void characteristicChanged(BluetoothGatt gatt,
                                   BluetoothGattCharacteristic characteristic);

        /**
         * Here status is the platform GATT status code for the finished characteristic write.
         */
        void onCharacteristicWrite(BluetoothGatt gatt,
                                   BluetoothGattCharacteristic characteristic, int status);

        void reliableWriteCompleted(BluetoothGatt gatt, int status);

        void descriptorWrite(BluetoothGatt gatt,
                             BluetoothGattDescriptor descriptor, int status);
    }


}
