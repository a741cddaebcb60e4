/*
 * Connection states, each with a numeric code; fromCode scans all values and returns Unknown for a
 * code none carries, such as 4.
 */
package com.brirotro.sdk.gatt2;

public enum ConnectionState {
    Unknown(0), Connecting(1), ConnectGatt(2), ConnectSuccess(3), Disconnected(5);

    public int code;

    public int getCode() {
        return code;
    }

    ConnectionState(int code) {
        this.code = code;
    }

    public static ConnectionState fromCode(int code) {
        for (ConnectionState item : values()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        return Unknown;
    }
}
