/*
 * Holds standard GATT UUIDs and a shared request timeout constant; each UUID is built by putting a
 * short hex code into the fixed SIG base pattern.
 */
package ch.sysatec.ble.lib.utils;

import java.util.UUID;

/**
 * Attributes related to the GATT profile defined by the SIG.
 */
public final class GattAttributes {

    public static final int STANDARD_GATT_REQUEST_TIMEOUT = 10000;

    private static final String SIG_PATTERN = "0000*-0000-1000-8000-00805f9b34fb";

    public static final UUID GENERIC_ATTRIBUTE_SERVICE          = fromString("1801");
    public static final UUID SERVICE_CHANGED_CHARACTERISTIC     = fromString("2A05");
    public static final UUID SERV_DEVICE_INF                    = fromString("180A");
    public static final UUID CHAR_DEVICE_NAME                   = fromString("2A29");
    // 0x2902 Client Characteristic Configuration
    public static final UUID CLIENT_CHAR_CONFIG_DESC          = fromString("2902");
    public static final UUID SERV_TEMP                          = fromString("1809");
    public static final UUID CHAR_TEMP_MEASURE                  = fromString("2A1C");
    public static final UUID SERV_BATT                          = fromString("180F");
    public static final UUID CHAR_BATT_LEVEL                    = fromString("2A19");

    private GattAttributes() {
        // Hidden
    }

    /**
     * Replaces the asterisk with the code, so "1801" gives "00001801-0000-1000-8000-00805f9b34fb".
     * A code that does not form valid hex makes UUID.fromString throw, which fails class
     * initialisation.
     */
    private static UUID fromString(String string) {
        return UUID.fromString(SIG_PATTERN.replace("*", string));
    }
}
