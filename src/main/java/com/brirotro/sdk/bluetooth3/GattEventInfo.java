package com.brirotro.sdk.bluetooth3;

/**
 * Outcome of a GATT event reported to a connection listener.
 */
public enum GattEventInfo {
    Success,
    DeviceUnsupported,
    ManagerStateError
}
