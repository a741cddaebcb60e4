package com.brirotro.sdk.gatt;

import java.util.UUID;

/**
 * Services that the watch advertises: its two vendor services (16-bit values chosen for this
 * build; the first commit does not give them) and the Nordic secure DFU service (0xFE59) it
 * advertises in update mode.
 */
public final class GattUuids {
    public static final UUID IDO_SERVICE = UUID.fromString("00000af0-0000-1000-8000-00805f9b34fb");
    public static final UUID IDO_GATT_SERVICE = UUID.fromString("00000af1-0000-1000-8000-00805f9b34fb");
    public static final UUID DFU_SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");

    private GattUuids() {
    }
}
