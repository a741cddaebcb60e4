/*
 * Enumerates the supported device models, each with a fixed integer code, and offers static checks
 * that sort a model into temperature, health, ECG or other groups.
 */
package com.brirotro.sdk.model;

public enum DeviceModel {
    Unknown(0),
    VV200(1),
    VV310(2),
    VV310_1(3),
    VV330(4),
    VV340(5),
    VVBP(6),
    VVABPM(7),
    VV330_1(8),
    Checkme_O2(9),
    BP5S(10),
    Holter(11),
    BleSig_Glucose(12),
    VV330_2(13),
    ChoiceMMed_C208S(14),
    BleSig_BP(15),
    AOJ_TEMP(16),
    AOJ_O2(17),
    AOJ_BP(18),
    ;

    public int value;

    /**
     * Linear search by code; a code with no constant, such as 19 or -1, gives Unknown rather than
     * null.
     */
    public static DeviceModel valueOf(int value) {
        for (DeviceModel model : DeviceModel.values()) {
            if (model.value == value) return model;
        }
        return Unknown;
    }

    DeviceModel(int value) {
        this.value = value;
    }

    /**
     * 判断设备类型是否为BleSig协议
     *
     * @param model 当前设备类型
     */
    public static boolean isBleSigDevice(DeviceModel model) {
        // Matches on the constant's name, so BleSig_Glucose and BleSig_BP qualify; a null model
        // throws.
        return model.name().startsWith("BleSig_");
    }

    public static boolean isTemperatureDevice(DeviceModel model) {
        return model == VV200;
    }

    public static boolean isHealthDevice(DeviceModel model) {
        return model == VV310 || model == VV310_1;
    }

    public static boolean isECGDevice(DeviceModel deviceModel) {
        return deviceModel == VV330 || deviceModel == VV340 || deviceModel == VVBP || deviceModel == VVABPM ||
                deviceModel == VV330_1 || deviceModel == VV330_2;
    }

    public static boolean isOtherDevice(DeviceModel deviceModel) {
        // True for anything outside the three groups, including Unknown and both BleSig models.
        return !isECGDevice(deviceModel) && !isTemperatureDevice(deviceModel) && !isHealthDevice(deviceModel);
    }
}
