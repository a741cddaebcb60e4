package com.brirotro.sdk.bluetooth3;

/**
 * Outcome of a GATT request or setting reported to a connection listener, with the code handed
 * to error callbacks.
 */
public enum GattEventInfo {
    Success(0),
    DeviceUnsupported(1),
    ManagerStateError(2),
    ParameterError(3),
    DeviceNotConnected(4);

    private final int code;

    GattEventInfo(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
