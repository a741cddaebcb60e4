/*
 * Wraps a written GATT descriptor as a GATT_CHAR_DESC_WRITTEN response. When that descriptor is
 * the client characteristic configuration descriptor, checkNotifIndState decodes its value into a
 * CCCDValue. The value is re-read from the descriptor on every call.
 */
package ch.sysatec.ble.lib.events.responses;

import android.bluetooth.BluetoothGattDescriptor;

import androidx.annotation.NonNull;

import ch.sysatec.ble.lib.utils.GattAttributes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Ble Gatt characteristic descriptor written event
 */
public final class CharDescWritten extends BleGattResponse<BluetoothGattDescriptor> {
    /**
     * Constructor
     *
     * @param descriptor Descriptor written
     */
    public CharDescWritten(@NonNull final BluetoothGattDescriptor descriptor) {
        super(ResponseType.GATT_CHAR_DESC_WRITTEN, descriptor);
    }

    /**
     * @return Whether the descriptor is a CCCD and in which state it has been set
     */
    public final CCCDValue checkNotifIndState() {
        // Any other descriptor, or a null one, falls through to UNKNOWN.
        if (mExtra != null && mExtra.getUuid().equals(GattAttributes.CLIENT_CHAR_CONFIG_DESC)) {
            // Only a value of exactly two bytes is decoded; a null value or any other length gives
            // UNKNOWN.
            if ((mExtra.getValue() == null) || (mExtra.getValue().length != 2))
                return CCCDValue.UNKNOWN;

            // The bytes are read little-endian. For example, {0x01, 0x00} gives 1
            // (NOTIFICATIONS_ENABLED) and {0x03, 0x00} gives 3 (both enabled).
            final int res = ByteBuffer.wrap(mExtra.getValue()).order(ByteOrder.LITTLE_ENDIAN)
                    .getShort();
            switch (res) {
                case 0:
                    return CCCDValue.NOTIF_IND_DISABLED;
                case 1:
                    return CCCDValue.NOTIFICATIONS_ENABLED;
                case 2:
                    return CCCDValue.INDICATIONS_ENABLED;
                case 3:
                    return CCCDValue.NOTIF_IND_ENABLED;
                default:
                    return CCCDValue.UNKNOWN;
            }
        }

        return CCCDValue.UNKNOWN;
    }

    /**
     * @return Descriptor written
     */
    @NonNull
    public BluetoothGattDescriptor descriptor() {
        return mExtra;
    }

    /**
     * CCCD (Client Characteristic Configuration Descriptor) value
     */
    public enum CCCDValue {
        UNKNOWN, NOTIF_IND_DISABLED, NOTIFICATIONS_ENABLED, INDICATIONS_ENABLED, NOTIF_IND_ENABLED
    }
}
