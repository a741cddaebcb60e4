/*
 * Reasons a connection ended, each with a fixed numeric code.
 */
package com.brirotro.sdk.gatt2;

public enum DisconnectReason {

    Unknown(0), Abnormal(1), Cancel(2), Request(3), Close(4);

    public int code;

    DisconnectReason(int code){
        this.code = code;
    }
}
