package ch.sysatec.ble.lib.utils;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Helper class that allows the user to check for a specific property of a characteristic.
 * Logs a warning if no such property exists.
 */
public final class CharacteristicHelper {

    private CharacteristicHelper() { }

    /**
     * @param characteristic Corresponding {@link BluetoothGattCharacteristic}
     * @param property The corresponding permission
     * @return True if and only if the characteristic is not null and holds the permission
     */
    public static boolean checkProperty(BluetoothGattCharacteristic characteristic, int property) {
        boolean success = (characteristic != null
                && (characteristic.getProperties() & property) != 0);
        if (!success) Logger.wrn("No permission '%d' for char '%s'", property, characteristic);
        return success;
    }
}
