package ch.sysatec.ble.lib.events.commands;

import android.bluetooth.BluetoothGatt;

import androidx.annotation.NonNull;

/**
 * A GATT operation queued on the BleService and started by the {@link BleCommandProcessor}.
 */
public abstract class BleCommand {

    /**
     * Starts the operation on the given GATT object.
     */
    @NonNull
    abstract CommandStatus start(@NonNull BluetoothGatt gatt);
}
