package com.brirotro.sdk.session;

import com.brirotro.sdk.gatt2.GattServices;

import java.util.UUID;

/**
 * GATT UUIDs of the sync SDK's blood pressure, thermometer and oximeter sessions: commands are
 * written to the vendor service's write characteristic, whose own notifications the sessions skip,
 * and frames arrive on the other characteristics of that service.
 */
public final class GattUuids {
    public static final UUID NOTIFY_SERVICE_UUID = GattServices.VENDOR_SERVICE_UUID;
    public static final UUID WRITE_SERVICE_UUID = GattServices.VENDOR_SERVICE_UUID;
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000A501-0000-1000-8000-00805f9b34fb");
    public static final UUID IGNORED_CHARACTERISTIC_UUID = WRITE_CHARACTERISTIC_UUID;
    public static final UUID INFO_SERVICE_UUID = GattServices.DEVICE_INFO_SERVICE_UUID;

    private GattUuids() {
    }
}
