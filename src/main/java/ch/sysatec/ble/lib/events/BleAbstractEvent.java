package ch.sysatec.ble.lib.events;

import androidx.annotation.Nullable;

/**
 * Base of the BLE events, carrying one extra object.
 */
public abstract class BleAbstractEvent<T> {
    @Nullable
    protected final T mExtra;

    public BleAbstractEvent(@Nullable final T extra) {
        mExtra = extra;
    }
}
