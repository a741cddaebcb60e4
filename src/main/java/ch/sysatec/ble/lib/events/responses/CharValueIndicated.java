package ch.sysatec.ble.lib.events.responses;

import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;

/**
 * Ble Gatt characteristic value indicated event
 */
public final class CharValueIndicated extends BleGattResponse<BluetoothGattCharacteristic> {
    /**
     * Constructor
     *
     * @param characteristic Characteristic indicated
     */
    public CharValueIndicated(@NonNull final BluetoothGattCharacteristic characteristic) {
        super(ResponseType.GATT_CHAR_VALUE_INDICATED, characteristic);
    }

    /**
     * @return Characteristic indicated
     */
    @NonNull
    public BluetoothGattCharacteristic characteristic() {
        return mExtra;
    }
}
