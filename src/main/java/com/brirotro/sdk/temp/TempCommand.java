/*
 * Maps the one-byte thermometer command codes. Requests sit in 0xD1–0xDA, and responses sit in
 * 0xC1–0xCA plus the error code 0xCE. Any lookup of an unlisted code gives Unknown.
 */
package com.brirotro.sdk.temp;

/**
 * The cmd for tempChar.
 */
public enum TempCommand {
    Unknown(0x00),

    StartMeasuring(0xD1),
    SyncTime(0xD2),
    SyncData(0xD3),
    ClearData(0xD4),
    QueryStatus(0xD5),
    ConfigMode(0xD6),
    // 0xD7-retain
    // 0xD7-retain
    NewSyncTime(0xD8),
    NewSyncData(0xD9),
    NewStartMeasuring(0xDA),

    StartMeasuringResp(0xC1),
    SyncTimeResp(0xC2),
    SyncDataResp(0xC3),
    ClearDataResp(0xC4),
    QueryStatusResp(0xC5),
    ConfigModeResp(0xC6),
    // 0xC7-retain
    // 0xC7-retain
    NewSyncTimeResp(0xC8),
    NewSyncDataResp(0xC9),
    NewStartMeasuringResp(0xCA),
    ErrorDataResp(0xCE)
    ;

    /**
     * Despite the name, this maps a response to its request. It keeps the low nibble and forces
     * the high nibble to D, so 0xC3 SyncDataResp becomes 0xD3 SyncData. A request maps to itself,
     * and Unknown becomes 0xD0, which gives Unknown. ErrorDataResp is handled first because it has
     * no 0xDE partner.
     */
    static public TempCommand toResponse(TempCommand cmd) {
        if (cmd == ErrorDataResp) {
            return Unknown;
        }
        return TempCommand.fromCode((cmd.getCode() & 0x0F) | 0xD0);// 0xC0->0xD0
    }

    /**
     * Scans the values in order and returns the first match. Any code not listed, and 0x00 itself,
     * gives Unknown.
     */
    static public TempCommand fromCode(int cmd) {
        for (TempCommand eachCmd : TempCommand.values()) {
            if (eachCmd.getCode() == cmd) {
                return eachCmd;
            }
        }
        return TempCommand.Unknown;
    }

    public int code;

    TempCommand(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
