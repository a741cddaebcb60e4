package ch.sysatec.ble.lib.events.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;

import androidx.annotation.NonNull;

/**
 * Writes a value to a descriptor. The value is also kept in the local descriptor, where the
 * service reads the CCCD state back.
 */
public class WriteDescValue extends BleCommand {
    @NonNull
    private final BluetoothGattDescriptor mDescriptor;
    @NonNull
    private final byte[] mValue;

    public WriteDescValue(@NonNull BluetoothGattDescriptor descriptor, @NonNull byte[] value) {
        mDescriptor = descriptor;
        mValue = value;
    }

    @NonNull
    @Override
    CommandStatus start(@NonNull BluetoothGatt gatt) {
        mDescriptor.setValue(mValue);
        return gatt.writeDescriptor(mDescriptor) ? CommandStatus.Valid : CommandStatus.StartFailed;
    }

    @Override
    public String toString() {
        return "WriteDescValue " + mDescriptor.getUuid();
    }
}
