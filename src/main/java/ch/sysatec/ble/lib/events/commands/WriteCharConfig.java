/*
 * Builds a command that turns a characteristic's notifications on or off. The factory captures the
 * characteristic and the flag, and start later applies them locally and writes the matching value
 * to the client configuration descriptor.
 */
package ch.sysatec.ble.lib.events.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import androidx.annotation.NonNull;

import ch.sysatec.ble.lib.utils.GattAttributes;

/**
 * Enables or disables the notifications of a characteristic, locally and in its CCCD.
 */
public class WriteCharConfig extends BleCommand {
    @NonNull
    private final BluetoothGattCharacteristic mCharacteristic;
    private final boolean mEnable;

    private WriteCharConfig(@NonNull BluetoothGattCharacteristic characteristic, boolean enable) {
        mCharacteristic = characteristic;
        mEnable = enable;
    }

    public static WriteCharConfig setNotification(@NonNull BluetoothGattCharacteristic characteristic, boolean enable) {
        return new WriteCharConfig(characteristic, enable);
    }

    @NonNull
    @Override
    CommandStatus start(@NonNull BluetoothGatt gatt) {
        BluetoothGattDescriptor cccd = mCharacteristic.getDescriptor(GattAttributes.CLIENT_CHAR_CONFIG_DESC);
        // Without the descriptor, nothing is changed, not even the local notification setting.
        if (cccd == null) {
            return CommandStatus.MissingDescriptor;
        }
        // The local notification state is set before the descriptor write, and if this step fails
        // the descriptor is left untouched.
        if (!gatt.setCharacteristicNotification(mCharacteristic, mEnable)) {
            return CommandStatus.StartFailed;
        }
        cccd.setValue(mEnable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // Valid means only that the platform accepted the descriptor write to start.
        return gatt.writeDescriptor(cccd) ? CommandStatus.Valid : CommandStatus.StartFailed;
    }

    @Override
    public String toString() {
        return "WriteCharConfig " + mCharacteristic.getUuid() + " notify=" + mEnable;
    }
}
