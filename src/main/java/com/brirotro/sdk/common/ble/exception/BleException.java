package com.brirotro.sdk.common.ble.exception;

/**
 * A failure that carries the SDK's numeric error code (the BLE and cloud codes, e.g. 401 for an
 * expired token).
 */
public class BleException extends Exception {
    private final int code;

    public BleException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
