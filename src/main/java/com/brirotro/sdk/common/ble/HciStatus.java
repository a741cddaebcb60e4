package com.brirotro.sdk.common.ble;

/**
 * Status codes of a GATT connection state change (Bluetooth HCI error codes and GATT_ERROR).
 */
public enum HciStatus {
    SUCCESS(0x00),
    UNKNOWN_CONNECTION_IDENTIFIER(0x02),
    AUTHENTICATION_FAILURE(0x05),
    CONNECTION_TIMEOUT(0x08),
    REMOTE_USER_TERMINATED_CONNECTION(0x13),
    REMOTE_DEVICE_TERMINATED_CONNECTION_LOW_RESOURCES(0x14),
    CONNECTION_TERMINATED_BY_LOCAL_HOST(0x16),
    LMP_RESPONSE_TIMEOUT(0x22),
    INSTANT_PASSED(0x28),
    CONNECTION_FAILED_ESTABLISHMENT(0x3E),
    GATT_ERROR(0x85),
    UNKNOWN(-1);

    public final int value;

    HciStatus(int value) {
        this.value = value;
    }

    /** The status of that code, or UNKNOWN. */
    public static HciStatus fromValue(int value) {
        for (HciStatus status : values()) {
            if (status.value == value) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
