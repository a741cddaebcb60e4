/*
 * Defines the string keys under which device attributes are stored in a Device's extras map, plus
 * a registry pairing each key with the Java class its value is expected to have. The registry is a
 * static LinkedHashMap filled once in the static initializer, so iterating it yields keys in
 * declaration order. Callers can look up one type, read the whole live map, or swap in a
 * replacement map that every later lookup then sees.
 */
package com.brirotro.sdk.model;

import com.brirotro.sdk.common.ble.connect.BleConnectOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public class DeviceInfoKey {
    /**
     * Device's typed getters read these keys with an unchecked cast, so a value put under a key
     * must be an instance of the class registered for it in sDataTypeMap, or the caller gets a
     * ClassCastException at the assignment.
     */
    public static final String sn = "sn";
    public static final String fwVersion = "fwVersion";
    public static final String hwVersion = "hwVersion";
    public static final String productType = "productType";

    public static final String channelNumber = "channelNumber";
    public static final String manufacturer = "manufacturer";
    public static final String accSamplingAccuracy = "accSamplingAccuracy";
    public static final String accSamplingFrequency = "accSamplingFrequency";
    public static final String ecgSamplingFrequency = "ecgSamplingFrequency";
    public static final String magnification = "magnification";
    public static final String hasHR = "hasHR";
    public static final String encryption = "encryption";
    /**
     * Holds a DeviceModel constant rather than its name; Device.setModel(String) converts a name
     * with valueOf and stores Unknown when it matches no constant.
     */
    public static final String model = "model";
    public static final String dataMode = "dataMode";
    public static final String options = "options";
    public static final String timeZone = "timeZone";

    public static final String samplingMultiple = "samplingMultiple";
    public static final String accChipTempCalibration = "accChipTempCalibration";
    public static final String batteryLevel = "batteryLevel";
    public static final String batteryStatus = "batteryStatus";
    public static final String leadOffAccEnable = "leadOffAccEnable";
    public static final String accSamplingEnable = "accSamplingEnable";
    public static final String patchLeadStatus = "patchLeadStatus";
    public static final String patchSamplingStatus = "patchSamplingStatus";
    public static final String cpuStatus = "cpuStatus";
    public static final String timeStamp = "timeStamp";
    public static final String flashNum = "flashNum";
    public static final String ackStatus = "ackStatus";

    //  Standard BLE Device Information Service
    public static final String modelNumber = "modelNumber";
    /**
     * These Device Information Service keys are separate entries from sn, fwVersion and hwVersion,
     * so getSn, getFwVersion and getHwVersion do not see values stored here.
     */
    public static final String systemId = "systemId";
    public static final String serialNumber = "serialNumber";
    public static final String firmwareVersion = "firmwareVersion";
    public static final String hardwareVersion = "hardwareVersion";
    public static final String softwareVersion = "softwareVersion";
    public static final String PnPId = "PnPId";

    public static Map<String, Class> sDataTypeMap = new LinkedHashMap<>();

    static {
        // Registers every key constant declared above; a key added without a matching put here
        // makes getDataType return null for it.
        sDataTypeMap.put(sn, String.class);
        sDataTypeMap.put(fwVersion, String.class);
        sDataTypeMap.put(hwVersion, String.class);
        sDataTypeMap.put(productType, Integer.class);

        sDataTypeMap.put(channelNumber, String.class);
        sDataTypeMap.put(manufacturer, String.class);
        sDataTypeMap.put(accSamplingAccuracy, Integer.class);
        sDataTypeMap.put(accSamplingFrequency, Integer.class);
        sDataTypeMap.put(ecgSamplingFrequency, Integer.class);
        sDataTypeMap.put(magnification, Integer.class);
        sDataTypeMap.put(hasHR, Boolean.class);
        sDataTypeMap.put(encryption, Boolean.class);
        sDataTypeMap.put(model, DeviceModel.class);
        sDataTypeMap.put(dataMode, String.class);
        sDataTypeMap.put(options, BleConnectOptions.class);
        sDataTypeMap.put(timeZone, Integer.class);

        sDataTypeMap.put(samplingMultiple, Integer.class);
        sDataTypeMap.put(accChipTempCalibration, Integer.class);
        sDataTypeMap.put(batteryLevel, Integer.class);
        sDataTypeMap.put(batteryStatus, String.class);
        sDataTypeMap.put(leadOffAccEnable, Boolean.class);
        sDataTypeMap.put(accSamplingEnable, Boolean.class);
        sDataTypeMap.put(patchLeadStatus, Boolean.class);
        sDataTypeMap.put(patchSamplingStatus, Boolean.class);
        sDataTypeMap.put(cpuStatus, Integer.class);
        sDataTypeMap.put(timeStamp, Integer.class);
        sDataTypeMap.put(flashNum, Integer.class);
        sDataTypeMap.put(ackStatus, Integer.class);

        //  Standard BLE Device Information Service
        sDataTypeMap.put(modelNumber, String.class);
        sDataTypeMap.put(systemId, String.class);
        sDataTypeMap.put(serialNumber, String.class);
        sDataTypeMap.put(firmwareVersion, String.class);
        sDataTypeMap.put(hardwareVersion, String.class);
        sDataTypeMap.put(softwareVersion, String.class);
        sDataTypeMap.put(PnPId, String.class);
    }

    /**
     * Returns null for a key not in the registry, and throws NullPointerException if
     * setDataTypeMap was given null.
     */
    public static Class getDataType(String key) {
        return sDataTypeMap.get(key);
    }

    /**
     * Returns the live map, not a copy, so edits made by the caller change later getDataType
     * results.
     */
    public static Map<String, Class> getDataTypeMap() {
        return sDataTypeMap;
    }

    /**
     * Replaces the whole registry; keys missing from the new map then resolve to null, and
     * iteration order follows the map passed in.
     */
    public static void setDataTypeMap(Map<String, Class> dataTypeMap) {
        DeviceInfoKey.sDataTypeMap = dataTypeMap;
    }
}
