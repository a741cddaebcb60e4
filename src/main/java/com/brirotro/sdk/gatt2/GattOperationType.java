/*
 * Enumerates GATT operation kinds, each bound at construction to a fixed integer code from 0 to 9,
 * exposed through the public code field and getCode.
 */
package com.brirotro.sdk.gatt2;

/**
 * Define the general gatt actions
 */
public enum GattOperationType {

    Unknown(0),
    EnableCharacteristic(1),
    EnableDone(2),
    DisableCharacteristic(3),
    DisableDone(4),
    ReadCharacteristic(5),
    ReadDone(6),
    WriteCharacteristic(7),
    ReadRssi(8),
    RequestMtu(9);

    public int code;

    GattOperationType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
