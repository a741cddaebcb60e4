/*
 * Maps numeric device type codes to named device types, each constant carrying its code.
 */
package com.brirotro.sdk.bluetooth3;

public enum DeviceType {
    Unknown(0x00),  //未知
    Thermometer(0x01),   //测温枪
    Oximeter(0x02),      //血氧
    BloodPressureMeter(0x03),  //血压
    DigitalThermometer(0x04);      //数字体温

    public int code;

    public int getCode() {
        return code;
    }

    /**
     * Walks values() in order and returns the first constant whose code matches; a code with no
     * match, such as 0x09, yields Unknown.
     */
    public static DeviceType fromCode(int code) {
        DeviceType matchedType = Unknown;
        for (DeviceType type : DeviceType.values()) {
            if (code == type.getCode()) {
                matchedType = type;
                break;
            }
        }
        return matchedType;
    }

    private DeviceType(int value) {
        this.code = value;
    }

}
