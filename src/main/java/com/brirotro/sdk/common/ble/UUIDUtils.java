package com.brirotro.sdk.common.ble;

import java.util.UUID;

public class UUIDUtils {

    /** The UUID's first 32 bits in hex, which name a Bluetooth SIG UUID: 00002902-... gives "00002902". */
    public static String to32BitsString(UUID uuid) {
        return uuid == null ? "null" : String.format("%08x", uuid.getMostSignificantBits() >>> 32);
    }
}
