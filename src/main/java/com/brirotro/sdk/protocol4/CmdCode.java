/*
 * Names the command codes exchanged with the device and maps a received code back to its constant.
 */
package com.brirotro.sdk.protocol4;

public enum CmdCode {
    Unknown(0x00),Login(0xB0),SyncTime(0xB1),StartMeasuring(0xC0),
    StopMeasuring(0xC1),StopVoiceBroadcast(0xC2),RealTimeData(0xC3),
    MeasurementResults(0xCC),PowerOff(0xD0),BluetoothStatus(0xD1),
    DataProcess(0xD7),DeviceConfig(0xD9);

    public int code;

    public int getCode() {
        return code;
    }

    /**
     * Linear scan over values(); any unlisted code, and 0x00 itself, returns Unknown, never null.
     */
    public static CmdCode fromCode(int code){
        CmdCode[] states = values();
        for (CmdCode state : states) {
            if(state.getCode() == code){
                return state;
            }
        }
        return Unknown;
    }

    CmdCode(int code) {
        this.code = code;
    }
}
