package ch.sysatec.ble.lib.events.responses;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;

/**
 * Ble Gatt characteristic value read event
 */
public final class CharValueRead extends BleGattResponse<BluetoothGattCharacteristic> {
    /**
     * Constructor
     *
     * @param characteristic Characteristic read
     */
    public CharValueRead(@NonNull final BluetoothGattCharacteristic characteristic) {
        super(ResponseType.GATT_CHAR_VALUE_READ, characteristic);
    }

    /**
     * @return Characteristic read
     */
    @NonNull
    public BluetoothGattCharacteristic characteristic() {
        return mExtra;
    }
}
