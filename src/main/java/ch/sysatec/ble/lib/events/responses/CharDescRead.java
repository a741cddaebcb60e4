package ch.sysatec.ble.lib.events.responses;

import android.bluetooth.BluetoothGattDescriptor;

import androidx.annotation.NonNull;

/**
 * Ble Gatt characteristic descriptor read event
 */
public final class CharDescRead extends BleGattResponse<BluetoothGattDescriptor> {

    /**
     * Constructor
     *
     * @param descriptor Descriptor read
     */
    public CharDescRead(@NonNull final BluetoothGattDescriptor descriptor) {
        super(ResponseType.GATT_CHAR_DESC_READ, descriptor);
    }

    /**
     * @return Descriptor read
     */
    @NonNull
    public BluetoothGattDescriptor descriptor() {
        return mExtra;
    }

}
