/*
 * Operation types for a BLE message, each carrying a numeric code from 0x00 to 0x06.
 */
package com.brirotro.sdk.ble4;

public enum CommandType {
    //操作类型
    Unknown(0x00), Read(0x01), Write(0x02), Enable(0x03), Disable(0x04)

    , FileUpdating(0x05)
    , CancelFileUpdating(0x06)
    ;

    public int code;

    CommandType(int code) {
        this.code = code;
    }
}
