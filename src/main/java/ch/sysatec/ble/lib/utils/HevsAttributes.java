/*
 * Builds the UUIDs of a custom GATT service and its characteristics by putting short codes into a
 * vendor base pattern, the same way GattAttributes does.
 */
package ch.sysatec.ble.lib.utils;

import java.util.UUID;

/**
 * Attributes related to a custom GATT profile.
 */
public final class HevsAttributes {

    private static final String HEVS_PATTERN = "0000*-cafe-025A-1700-556f41535653";

    public static final UUID SERV_DEV_BOARD             = fromString("1830");
    public static final UUID CHAR_BTN_VALUES            = fromString("1831");
    public static final UUID CHAR_LED_CTRL              = fromString("1832");
    public static final UUID CHAR_BAT_VOLTAGE           = fromString("1833");

    private HevsAttributes() {
        // Hidden
    }

    /**
     * For example "1831" yields "00001831-cafe-025A-1700-556f41535653"; UUID parsing accepts mixed
     * case.
     */
    private static UUID fromString(String string) {
        return UUID.fromString(HEVS_PATTERN.replace("*", string));
    }
}
