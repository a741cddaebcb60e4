package ch.sysatec.ble.lib.events.responses;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ch.sysatec.ble.lib.events.BleAbstractEvent;

/**
 * Ble Gatt response abstract class
 */
public abstract class BleGattResponse<T> extends BleAbstractEvent<T> {
    private final ResponseType mWhat;

    /**
     * Constructor
     *
     * @param what  response type
     * @param extra data
     * @see ResponseType
     */
    public BleGattResponse(@NonNull final ResponseType what, @Nullable final T extra) {
        super(extra);

        mWhat = what;
    }

    /**
     * @return The type of response
     */
    public final ResponseType type() {
        return mWhat;
    }

    /**
     * Response types
     */
    public enum ResponseType {
        GATT_CHAR_VALUE_INDICATED,
        GATT_CHAR_VALUE_NOTIFIED,
        GATT_CHAR_VALUE_READ,
        GATT_CHAR_VALUE_WRITTEN,
        GATT_CHAR_DESC_READ,
        GATT_CHAR_DESC_WRITTEN,
        REMOTE_RSSI_READ;

        @Override
        public String toString() {
            return name();
        }
    }

}
