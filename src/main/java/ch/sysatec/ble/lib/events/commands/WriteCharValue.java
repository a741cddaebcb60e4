/*
 * Command that writes a fixed byte array to a characteristic with a chosen write type, setting
 * both on the characteristic only when start runs.
 */
package ch.sysatec.ble.lib.events.commands;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;

/**
 * Writes a value to a characteristic with the given write type.
 */
public class WriteCharValue extends BleCommand {
    @NonNull
    private final BluetoothGattCharacteristic mCharacteristic;
    @NonNull
    private final byte[] mValue;
    private final int mWriteType;

    public WriteCharValue(@NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value, int writeType) {
        mCharacteristic = characteristic;
        mValue = value;
        mWriteType = writeType;
    }

    @NonNull
    @Override
    CommandStatus start(@NonNull BluetoothGatt gatt) {
        // Write type and value are set on the shared characteristic object just before the write,
        // so they replace whatever another command left there.
        mCharacteristic.setWriteType(mWriteType);
        mCharacteristic.setValue(mValue);
        return gatt.writeCharacteristic(mCharacteristic) ? CommandStatus.Valid : CommandStatus.StartFailed;
    }

    @Override
    public String toString() {
        return "WriteCharValue " + mCharacteristic.getUuid() + " len=" + mValue.length;
    }
}
