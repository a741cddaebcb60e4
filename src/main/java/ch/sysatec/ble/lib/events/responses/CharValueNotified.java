package ch.sysatec.ble.lib.events.responses;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;

/**
 * Ble Gatt characteristic value notified event
 */
public final class CharValueNotified extends BleGattResponse<BluetoothGattCharacteristic> {
    /**
     * Constructor
     *
     * @param characteristic Characteristic notified
     */
    public CharValueNotified(@NonNull final BluetoothGattCharacteristic characteristic) {
        super(ResponseType.GATT_CHAR_VALUE_NOTIFIED, characteristic);
    }

    /**
     * @return Characteristic notified
     */
    @NonNull
    public BluetoothGattCharacteristic characteristic() {
        return mExtra;
    }
}
