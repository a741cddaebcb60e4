package com.brirotro.sdk.device7;

import com.brirotro.sdk.gatt2.GattServices;

import java.util.UUID;

/**
 * GATT UUIDs of the ECG patch: its vendor service (the main service that GattServices prefers),
 * the characteristic that commands are written to and responses are notified on, and the
 * device-info, firmware and hardware version characteristics that ReadHelper reads.
 */
public final class BleUuids {
    public static final UUID SERVICE_UUID = GattServices.VENDOR_SERVICE_UUID;
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000A501-0000-1000-8000-00805f9b34fb");
    public static final UUID DEVICE_INFO_UUID = UUID.fromString("0000A502-0000-1000-8000-00805f9b34fb");
    public static final UUID FW_VERSION_UUID = UUID.fromString("0000A503-0000-1000-8000-00805f9b34fb");
    public static final UUID HW_VERSION_UUID = UUID.fromString("0000A504-0000-1000-8000-00805f9b34fb");

    /** Where RealCommand writes its request bytes. */
    public static UUID serviceUuid = SERVICE_UUID;
    public static UUID characteristicUuid = CHARACTERISTIC_UUID;

    private BleUuids() {
    }
}
