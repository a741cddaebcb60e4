package com.brirotro.sdk.bluetooth3;

/**
 * Connection state of a synced device. The codes follow gatt2.ConnectionState, so fromCode reads a
 * GATT link state directly; 4 and 6 are the failed and the requested disconnections.
 */
public enum ConnectionState {
    Unknown(0), Connecting(1), GattConnected(2), ConnectSuccess(3), ConnectFailure(4), Disconnect(5),
    RequestDisconnect(6);

    private final int code;

    ConnectionState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ConnectionState fromCode(int code) {
        for (ConnectionState state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        return Unknown;
    }
}
