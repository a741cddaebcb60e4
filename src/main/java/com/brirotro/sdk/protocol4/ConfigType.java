/*
 * Lists the setting and control kinds that ConfigSetting and ConfigResponse switch on, each with
 * its wire code, and maps a received code back to a constant.
 */
package com.brirotro.sdk.protocol4;

public enum ConfigType {
    Unknown(0x00),SwitchUser(0x01),TimeSync(0x02),VoiceControl(0x03),
    StatusSync(0x04),StartMeasuring(0x05),StopMeasuring(0x06),
    CancelVoicePrompt(0x07),OnlineCheck(0x08),Response(0x09),
    GetSn(0x0A),SystemTime(0x0B),PowerOff(0xD0);

    public int code;

    public int getCode() {
        return code;
    }

    /**
     * Unlisted codes, including 0x00, return Unknown; lookup is a linear scan over values().
     */
    public static ConfigType fromCode(int code){
        ConfigType[] vals = values();
        for (ConfigType val : vals) {
            if(val.getCode() == code){
                return val;
            }
        }
        return Unknown;
    }

    ConfigType(int code) {
        this.code = code;
    }
}
