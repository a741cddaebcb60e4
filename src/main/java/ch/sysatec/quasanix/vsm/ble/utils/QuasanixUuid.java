package ch.sysatec.quasanix.vsm.ble.utils;

import java.util.UUID;

/**
 * This class defines the UUID for the Vivomonitor Sensor Block (VSM)
 * SBS (SensorBlockService) definition
 */
public final class QuasanixUuid {
    /**
     * SensorBlockService definition
     */
    public static final UUID SERVICE_SBS = fromString("1760");

    public static final UUID CHAR_SBS_OUT = fromString("1761");

    public static final UUID CHAR_SBS_IN = fromString("1762");

    /**
     * PRIVATE
     */
    private static final String QUASANIX_PATTERN = "0000*-CAFE-FACE-1700-556F41535653";

    private QuasanixUuid() {
    }

    /**
     * Puts the short id in place of the '*' in the base pattern, so "1760" gives
     * 00001760-CAFE-FACE-1700-556F41535653.
     */
    private static UUID fromString(String uuid) {
        return UUID.fromString(QUASANIX_PATTERN.replace("*", uuid));
    }
}
