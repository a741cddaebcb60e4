/*
 * Reads and writes a Device's attributes in two ways: typed accessors that get or put entries in
 * the device's extras map under DeviceInfoKey keys, and parsers that turn a raw attribute table of
 * strings into numbers or flags, returning a fixed fallback when an entry is missing or malformed.
 * Model checks compare the DeviceModel stored by setModel, so they give false until a model is
 * set. initModel derives that model from the name or id, then fills in the SN from the name; the
 * two VV310 setters depend on the model being set first.
 */
package com.brirotro.sdk.model;

import android.text.TextUtils;

import com.brirotro.sdk.common.utils.StringUtils;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.utils.GSON;

import java.util.Map;

public class DeviceInfoUtils {
    public static boolean isVV310(Device device) {
        return device.getModel() == DeviceModel.VV310;
    }

    public static boolean isVV330(Device device) {
        // Besides VV330, this is also true for VV310_1.
        return device.getModel() == DeviceModel.VV330 || device.getModel() == DeviceModel.VV310_1;
    }

    public static boolean isVVEcgDevice(Device device) {
        // True for VV330, VV310_1, VV330_1, VVABPM and VV330_2, the union of isVV330 and
        // isVV330_1.
        if (isVV330(device) || isVV330_1(device)) return true;
        return false;
    }

    public static boolean isVV340(Device device) {
        return device.getModel() == DeviceModel.VV340;
    }

    public static boolean isVV330_1(Device device) {
        return isVV330_1(device.getModel());
    }

    public static boolean isVV330_1(DeviceModel model) {
        return model == DeviceModel.VV330_1
                || model == DeviceModel.VVABPM
                || model == DeviceModel.VV330_2;
    }

    public static boolean isVV330_2(Device device) {
        return device.getModel() == DeviceModel.VV330_2;
    }

    public static boolean isVVBP(Device device) {
        return device.getModel() == DeviceModel.VVBP;
    }

    public static boolean isVV200(Device device) {
        return device.getModel() == DeviceModel.VV200;
    }

    public static int getEcgSFFromDeviceAttributeTable(Map<String, Object> deviceAttribute) {
        try {
            // Expects a string such as "512Hz": the lowercased copy finds "hz" at index 3, so the
            // prefix "512" parses to 512. A missing key, a non-string value, no "hz" (index -1
            // makes substring throw) or "512 Hz", whose prefix keeps a space, all end in the catch
            // and give 250.
            String rawValue = (String) deviceAttribute.get(DeviceInfoKey.ecgSamplingFrequency.toString());
            return Integer.valueOf(rawValue.substring(0, rawValue.toLowerCase().lastIndexOf("hz")));
        } catch (Exception e) {
            return 250;
        }
    }

    public static int getAccSFFromDeviceAttributeTable(Map<String, Object> deviceAttribute) {
        try {
            // Same parsing as the ECG frequency, on the accelerometer key, with the same fallback
            // of 250.
            String rawValue = (String) deviceAttribute.get(DeviceInfoKey.accSamplingFrequency.toString());
            return Integer.valueOf(rawValue.substring(0, rawValue.toLowerCase().lastIndexOf("hz")));
        } catch (Exception e) {
            return 250;
        }
    }

    public static int getAccSamplingAccuracy(Map<String, Object> deviceAttribute) {
        try {
            // The value must be a plain decimal string; anything else, including an absent key,
            // yields 2048.
            return Integer.valueOf((String) deviceAttribute.get(DeviceInfoKey.accSamplingAccuracy.toString()));
        } catch (Exception e) {
            return 2048;
        }
    }

    public static int getAccSamplingAccuracy(Device device) {
        return (Integer) device.getExtraInfo(DeviceInfoKey.accSamplingAccuracy);
    }

    public static void setAccSamplingAccuracy(Device device, int accSamplingAccuracy) {
        // The model must already be set: for VV310 the argument is ignored and 32 is stored, for
        // any other or unset model the argument is stored.
        if (isVV310(device)) {
            device.putExtraInfo(DeviceInfoKey.accSamplingAccuracy, 32);
        } else {
            device.putExtraInfo(DeviceInfoKey.accSamplingAccuracy, accSamplingAccuracy);
        }
    }

    public static Integer getAccSamplingFrequency(Device device) {
        // Falls back to 5 when nothing was stored.
        Integer accSF = device.getExtraInfo(DeviceInfoKey.accSamplingFrequency);
        if (accSF != null) {
            return accSF;
        } else {
            return 5;
        }
    }

    public static void setAccSamplingFrequency(Device device, int accSamplingFrequency) {
        // Same rule as setAccSamplingAccuracy: VV310 always gets 10, other models get the
        // argument.
        if (isVV310(device)) {
            device.putExtraInfo(DeviceInfoKey.accSamplingFrequency, 10);
        } else {
            device.putExtraInfo(DeviceInfoKey.accSamplingFrequency, accSamplingFrequency);
        }
    }

    public static String getChannelNumber(Device device) {
        return device.getExtraInfo(DeviceInfoKey.channelNumber);
    }

    public static int getMagnification(Map<String, Object> deviceAttribute) {
        try {
            // Expects two factors joined by a literal asterisk: "20*50" gives 20 times 50, so
            // 1000, and "2*3*4" uses only the first two, giving 6. A single number, a non-numeric
            // factor or an absent key lands in the catch and returns the fixed fallback constant.
            String rawValue = (String) deviceAttribute.get(DeviceInfoKey.magnification.toString());
            String[] splitValue = rawValue.split("\\*");
            return Integer.valueOf(splitValue[0]) * Integer.valueOf(splitValue[1]);
        } catch (Exception e) {
            return 0x0EC0;
        }
    }

    public static Integer getMagnification(Device device) {
        return device.getExtraInfo(DeviceInfoKey.magnification);
    }

    public static String getManufacturer(Map<String, Object> deviceAttribute) {
        try {
            // A present non-string value throws and yields the fallback name, but an absent key
            // returns null, not the fallback.
            return (String) deviceAttribute.get(DeviceInfoKey.manufacturer.toString());
        } catch (Exception e) {
            return "BRIROTRO";
        }
    }

    public static String getManufacturer(Device device) {
        return device.getExtraInfo(DeviceInfoKey.manufacturer);
    }

    public static void setManufacturer(Device device, String manufacturer) {
        device.putExtraInfo(DeviceInfoKey.manufacturer, manufacturer);
    }

    public static Boolean hasHR(Device device) {
        return device.getExtraInfo(DeviceInfoKey.hasHR);
    }

    public static void setHasHR(Device device, boolean hasHR) {
        device.putExtraInfo(DeviceInfoKey.hasHR, hasHR);
    }

    public static Boolean isEncryption(Device device) {
        return device.getExtraInfo(DeviceInfoKey.encryption);
    }

    public static void setEncryption(Device device, boolean encryption) {
        device.putExtraInfo(DeviceInfoKey.encryption, encryption);
    }

    public static boolean isEncryption(Map<String, Object> deviceAttribute) {
        try {
            // True only for "ENC" in any letter case; an absent, non-string or other value gives
            // false, with cast failures swallowed.
            String rawEncryption = (String) deviceAttribute.get(DeviceInfoKey.encryption.toString());
            if ("ENC".equalsIgnoreCase(rawEncryption)) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean hasHR(Map<String, Object> deviceAttribute) {
        try {
            String hrNoHR = (String) deviceAttribute.get(DeviceInfoKey.hasHR.toString());
            // True only for "HR" in any letter case; anything else, including an absent or
            // non-string value, gives false.
            if (!TextUtils.isEmpty(hrNoHR) && "HR".equalsIgnoreCase(hrNoHR)) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static Integer getEcgSamplingFrequency(Device device) {
        // 128 is the default when no ECG frequency was stored.
        Integer ecgSF = device.getExtraInfo(DeviceInfoKey.ecgSamplingFrequency);
        if (ecgSF == null) {
            return 128;
        } else {
            return ecgSF;
        }
    }

    public static void setEcgSamplingFrequency(Device device, int samplingFrequency) {
        device.putExtraInfo(DeviceInfoKey.ecgSamplingFrequency, samplingFrequency);
    }

    public static String getFwVersion(Device device) {
        return device.getExtraInfo(DeviceInfoKey.fwVersion);
    }

    public static void setFwVersion(Device device, String fw) {
        device.putExtraInfo(DeviceInfoKey.fwVersion, fw);
    }

    public static String getHwVersion(Device device) {
        return device.getExtraInfo(DeviceInfoKey.hwVersion);
    }

    public static void setHwVersion(Device device, String hw) {
        device.putExtraInfo(DeviceInfoKey.hwVersion, hw);
    }

    public static DeviceModel getModel(Device device) {
        return device.getExtraInfo(DeviceInfoKey.model);
    }

    public static DeviceModel getModelFromVivalinkEcgDeviceInfo(Map<String, Object> deviceInfo) {
        try {
            // A stored DeviceModel is returned as is; a string is matched case-sensitively against
            // constant names, and an unmatched name throws and yields VV330; an absent or
            // other-typed value yields VV330_1. A null map also ends in the catch, giving VV330.
            Object modelInfo = deviceInfo.get(DeviceInfoKey.model.toString());
            if (modelInfo instanceof DeviceModel) {
                return (DeviceModel) modelInfo;
            } else if (modelInfo instanceof String) {
                return DeviceModel.valueOf((String) deviceInfo.get(DeviceInfoKey.model.toString()));
            } else {
                return DeviceModel.VV330_1;
            }
        } catch (Exception e) {
            return DeviceModel.VV330;
        }
    }

    public static Integer getProductType(Device device) {
        Integer value = device.getExtraInfo(DeviceInfoKey.productType);
        // An absent product type reads as 0, matching Device.getProductType.
        return null == value ? 0 : value;
    }

    public static void initModel(Device device) {
        // Order matters: the model is derived from name or id first, then the SN from the name.
        // A null name leaves any stored SN untouched.
        device.setModel(DeviceInfoUtils.getDeviceModel(device.getId(), device.getName()));
        DeviceInfoUtils.initVVDeviceSN(device);
    }

    /**
     * 初始化VV310、VV330的SN
     */
    public static void initVVDeviceSN(Device device) {
        // Only the name is consulted, so the SN is set from it whatever model is stored.
        String name = device.getName();
        if (name == null) {
            return;
        }
        // The SN is everything after the prefix: "Vitalscout_A1B2" gives "A1B2", because indexOf
        // returns 0 and the substring starts at the prefix length. Names with neither prefix leave
        // any stored SN unchanged.
        if (name.startsWith("Vitalscout_")) {
            //  VV310
            device.setSn(name.substring(name.indexOf("Vitalscout_") + "Vitalscout_".length()));
        } else if (device.getName().startsWith("ECGRec_")) {
            device.setSn(name.substring(name.indexOf("ECGRec_") + "ECGRec_".length()));
        }
    }

    /**
     * 根据名称判定设备的型号
     *
     * @param deviceid   设备id，名称为空时用于判定VV200
     * @param deviceName 设备名称
     */
    public static DeviceModel getDeviceModel(String deviceid, String deviceName) {
        // With no name only the id decides, so it must be non-null here: an id starting with
        // B4:E7:82 in any letter case gives VV200, otherwise a warning is logged and Unknown
        // returned.
        if (StringUtils.isEmpty(deviceName)) {
            if (deviceid.toUpperCase().startsWith("B4:E7:82")) {
                return DeviceModel.VV200;
            } else {
                LogUtils.w("empty device name: " + GSON.toJson(deviceName));
                return DeviceModel.Unknown;
            }
        }
        // Checks run top to bottom and the first match wins, so longer prefixes precede the
        // shorter ones they share: "O2_AOJ01" hits AOJ_O2 before the plain "O2" test, and "BP_AOJ"
        // names are caught before the generic "BP_" rule.
        if (deviceName.startsWith("O2_C208S")) {
            return DeviceModel.ChoiceMMed_C208S;
        }
        if (deviceName.startsWith("BP_AOJ")) {
            return DeviceModel.AOJ_BP;
        }
        if (deviceName.startsWith("O2_AOJ")) {
            return DeviceModel.AOJ_O2;
        }
        if (deviceName.startsWith("Temp_AOJ")) {
            return DeviceModel.AOJ_TEMP;
        }
        if (deviceName.startsWith("O2")) {
            return DeviceModel.Checkme_O2;
        }
        if (deviceName.startsWith("BP5S")) {
            return DeviceModel.BP5S;
        }
        // BP5C names are reported as BP5S too.
        if (deviceName.startsWith("BP5C")) {
            return DeviceModel.BP5S;
        }
        if (deviceName.startsWith("GL_")) {
            return DeviceModel.BleSig_Glucose;
        }
        if (deviceName.startsWith("BP_")) {
            return DeviceModel.BleSig_BP;
        }

        // These are the same prefixes initVVDeviceSN strips to get the SN.
        if (deviceName.startsWith("Vitalscout_"))
            return DeviceModel.VV310;
        if (deviceName.startsWith("ECGRec_")) {
            return DeviceModel.VV330;
        }
        // A non-empty name matching no prefix gives Unknown without a log.
        return DeviceModel.Unknown;
    }


    public static boolean isCheckmeO2(Device device) {
        // Decides from the name alone, not the stored model, and also accepts "BabyO2", which
        // getDeviceModel maps to Unknown.
        if (StringUtils.isEmpty(device.getName())) {
            LogUtils.w("empty device name: " + GSON.toJson(device));
            return false;
        }
        return device.getName().startsWith("O2") || device.getName().startsWith("BabyO2");
    }
}
