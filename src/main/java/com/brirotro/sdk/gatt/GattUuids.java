package com.brirotro.sdk.gatt;

import java.util.UUID;

/**
 * The watch's GATT identifiers: the services that it advertises, namely its two vendor services
 * (16-bit values chosen for this build) and the Nordic secure DFU service (0xFE59) it advertises
 * in update mode; and the characteristics whose notifications the connect state machine turns on
 * (values chosen for this build as well).
 */
public final class GattUuids {
    public static final UUID IDO_SERVICE = UUID.fromString("00000af0-0000-1000-8000-00805f9b34fb");
    public static final UUID IDO_GATT_SERVICE = UUID.fromString("00000af1-0000-1000-8000-00805f9b34fb");
    public static final UUID DFU_SERVICE = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    /** The older (legacy) DFU service; a watch that offers either one is in update mode. */
    public static final UUID OTA_SERVICE_UUID = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    /** The watch's notifying characteristics: the normal (command) channel and the health data channel. */
    public static final UUID NORMAL_CHARACTERISTIC_UUID = UUID.fromString("00000af2-0000-1000-8000-00805f9b34fb");
    public static final UUID HEALTH_CHARACTERISTIC_UUID = UUID.fromString("00000af3-0000-1000-8000-00805f9b34fb");
    /** Client characteristic configuration descriptor, which turns a characteristic's notifications on. */
    public static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private GattUuids() {
    }
}
