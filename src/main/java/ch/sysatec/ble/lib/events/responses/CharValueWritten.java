package ch.sysatec.ble.lib.events.responses;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;

/**
 * Ble Gatt characteristic value written event
 */
public final class CharValueWritten extends BleGattResponse<BluetoothGattCharacteristic> {
    /**
     * Constructor
     *
     * @param characteristic Characteristic written
     */
    public CharValueWritten(@NonNull final BluetoothGattCharacteristic characteristic) {
        super(ResponseType.GATT_CHAR_VALUE_WRITTEN, characteristic);
    }

    /**
     * @return Characteristic written
     */
    @NonNull
    public BluetoothGattCharacteristic characteristic() {
        return mExtra;
    }
}
