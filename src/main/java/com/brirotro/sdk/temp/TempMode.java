/*
 * Lists measurement modes by their one-byte code. fromCode scans the values and returns Unknown
 * for any code not listed, and also for 0.
 */
package com.brirotro.sdk.temp;

public enum TempMode {
    Unknown(0x00),
    Adult(0x01),
    Children(0x02),
    Ear(0x03),
    Material(0x04);

    static public TempMode fromCode(int code) {
        for (TempMode eachCmd : TempMode.values()) {
            if (eachCmd.getCode() == code) {
                return eachCmd;
            }
        }
        return TempMode.Unknown;
    }

    public int code;

    TempMode(int code){
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
