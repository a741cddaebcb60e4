package com.brirotro.sdk.common.ble;

import java.util.UUID;

public class BleConstants {
    /** Client Characteristic Configuration descriptor, written to switch notify or indicate. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}
