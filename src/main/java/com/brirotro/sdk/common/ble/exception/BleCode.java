package com.brirotro.sdk.common.ble.exception;

/**
 * Error codes that the BLE stack reports besides the request codes (32xx); the value is the
 * runtime checker's BLUETOOTH_NOT_ENABLED bit.
 */
public class BleCode {
    public static final int BLUETOOTH_NOT_ENABLED = 16;
}
