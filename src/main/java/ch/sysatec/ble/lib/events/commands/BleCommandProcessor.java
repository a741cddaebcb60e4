/*
 * Starts a command on the GATT object last passed to setGatt, and reports a status instead of
 * starting when either one is missing.
 */
package ch.sysatec.ble.lib.events.commands;

import android.bluetooth.BluetoothGatt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Starts queued commands on the current GATT object.
 */
public class BleCommandProcessor {
    @Nullable
    private BluetoothGatt mGatt;

    public void setGatt(@Nullable BluetoothGatt gatt) {
        mGatt = gatt;
    }

    @NonNull
    public CommandStatus processCommand(@Nullable BleCommand cmd) {
        // This check comes first, so a null command with no GATT set yields NoGatt.
        if (mGatt == null) {
            return CommandStatus.NoGatt;
        }
        if (cmd == null) {
            return CommandStatus.InvalidCommand;
        }
        return cmd.start(mGatt);
    }
}
