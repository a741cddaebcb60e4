/*
 * Keeps a static registry from data key names to the Java class their values take, filled once at
 * class load for core sensor keys and for glucose-meter and AOJ keys, and queried through
 * getDataType. DataKey holds the key names as public static Strings, some of them deprecated
 * aliases that share text with a current key. getKeyNameList turns the field names of DataKey into
 * a list once and caches it.
 */
package com.brirotro.sdk.model.common;

import com.brirotro.no.nordicsemi.android.nrftoolbox.gls.GlucoseRecord;
import com.brirotro.sdk.device.aoj.AOJConstants;
import com.brirotro.sdk.device.sig.glucose.BleSigGlucoseConstants;
import com.brirotro.sdk.device.vv330.DataStreamMode;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.utils.ObjectUtils;
import com.brirotro.sdk.vital.ete.ETEResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataType {
    /**
     * Returns the live map itself, so changes a caller makes to it show up in every later
     * getDataType call.
     */
    public static Map<String, Class> getDataTypeMap() {
        return sDataTypeMap;
    }

    /**
     * Replaces the whole registry instead of merging into it. Entries put by the static block are
     * gone unless the new map holds them, and a null map makes getDataType throw
     * NullPointerException.
     */
    public static void setDataTypeMap(Map<String, Class> dataTypeMap) {
        sDataTypeMap = dataTypeMap;
    }

    /**
     * Returns null for keys with no entry, which includes several DataKey names such as deviceId,
     * recordTime, timeZone, denoiseEcg and tempCompensation.
     */
    public static Class getDataType(String key) {
        return sDataTypeMap.get(key);
    }

    /**
     * Initialized where declared, and static initializers run in textual order, so this runs
     * before the static block below. If the declaration came after the block, the puts would hit a
     * null map.
     */
    public static Map<String, Class> sDataTypeMap = new LinkedHashMap<>();

    static {
        // Reading DataKey fields here initializes DataKey first. Its fields are not final, so the
        // map captures their values at this moment, and later reassigning a DataKey field does not
        // rekey the map.
        sDataTypeMap.put(DataKey.deviceType, String.class);
        sDataTypeMap.put(DataKey.time, Long.class);
        sDataTypeMap.put(DataKey.receiveTime, Long.class);
        sDataTypeMap.put(DataKey.leadOn, Boolean.class);
        sDataTypeMap.put(DataKey.crc, Boolean.class);
        sDataTypeMap.put(DataKey.flash, Boolean.class);
        sDataTypeMap.put(DataKey.activity, Boolean.class);
        sDataTypeMap.put(DataKey.posture, Integer.class);
        sDataTypeMap.put(DataKey.activityState, Integer.class);
        sDataTypeMap.put(DataKey.activityScore, Integer.class);
        sDataTypeMap.put(DataKey.magnification, Integer.class);
        sDataTypeMap.put(DataKey.ecg, int[].class);
        sDataTypeMap.put(DataKey.ecgInMillivolt, float[].class);
        sDataTypeMap.put(DataKey.smoothEcgInMillivolt, float[].class);
        sDataTypeMap.put(DataKey.acc, Motion[].class);
        sDataTypeMap.put(DataKey.accMinor, Motion[].class);
        sDataTypeMap.put(DataKey.accOffset, int[].class);
        sDataTypeMap.put(DataKey.rri, int[].class);
        sDataTypeMap.put(DataKey.rwl, int[].class);
        sDataTypeMap.put(DataKey.rr, Integer.class);
        sDataTypeMap.put(DataKey.hr, Integer.class);
        sDataTypeMap.put(DataKey.rmssd, Integer.class);
        sDataTypeMap.put(DataKey.bp, String.class);
        sDataTypeMap.put(DataKey.avRR, Integer.class);
        sDataTypeMap.put(DataKey.temperature, Float.class);
        sDataTypeMap.put(DataKey.EEAlgo, ETEResult.class);
        sDataTypeMap.put(DataKey.pulsewaveEnable, Boolean.class);
        sDataTypeMap.put(DataKey.accAccuracy, Integer.class);
        sDataTypeMap.put(DataKey.ecgFrequency, Integer.class);
        sDataTypeMap.put(DataKey.accFrequency, Integer.class);
        sDataTypeMap.put(DataKey.protocol, String.class);
        sDataTypeMap.put(DataKey.hwVer, String.class);
        sDataTypeMap.put(DataKey.fwVer, String.class);
        sDataTypeMap.put(DataKey.fwError, Boolean.class);
        sDataTypeMap.put(DataKey.battery, Integer.class);
        sDataTypeMap.put(DataKey.deviceBattery, Integer.class);
        sDataTypeMap.put(DataKey.deviceInfo, String.class);
        sDataTypeMap.put(DataKey.accTemperature, Float.class);
        sDataTypeMap.put(DataKey.chipTemperature, Float.class);
        sDataTypeMap.put(DataKey.accActivity, Integer.class);
        sDataTypeMap.put(DataKey.accStepOffset, Integer.class);
        sDataTypeMap.put(DataKey.accStepTotal, Integer.class);
        sDataTypeMap.put(DataKey.rssi, Integer.class);
        // dataStreamMode and dataMode are separate keys that both resolve to DataStreamMode.
        sDataTypeMap.put(DataKey.dataStreamMode, DataStreamMode.class);
        sDataTypeMap.put(DataKey.dataMode, DataStreamMode.class);
        sDataTypeMap.put(DataKey.noise, Integer.class);
        sDataTypeMap.put(DataKey.snr, Double.class);
        sDataTypeMap.put(DataKey.sensorBlocks, Long.class);

        //BleSigGlucose
        sDataTypeMap.put(BleSigGlucoseConstants.DataKeys.unit, String.class);
        // deviceType was already put at the top. This repeat stores the same class again, and
        // LinkedHashMap keeps the key at its first insertion position.
        sDataTypeMap.put(DataKey.deviceType, String.class);
        // Glucose and AOJ keys come from constants in other classes. If one of them equals a key
        // already present, the later put replaces its class.
        sDataTypeMap.put(BleSigGlucoseConstants.DataKeys.glucose, Integer.class);
        sDataTypeMap.put(BleSigGlucoseConstants.DataKeys.bgmLocation, Integer.class);
        sDataTypeMap.put(BleSigGlucoseConstants.DataKeys.bgmType, Integer.class);
        sDataTypeMap.put(BleSigGlucoseConstants.DataKeys.sequenceNumber, Integer.class);
        sDataTypeMap.put(BleSigGlucoseConstants.DataKeys.productType, String.class);
        sDataTypeMap.put(BleSigGlucoseConstants.DataKeys.manufacturer, String.class);
        sDataTypeMap.put(BleSigGlucoseConstants.DataKeys.context, GlucoseRecord.MeasurementContext.class);
        sDataTypeMap.put(BleSigGlucoseConstants.DataKeys.status, Integer.class);

        // AOJ
        sDataTypeMap.put(AOJConstants.DataKeys.measureIndex, Integer.class);
        sDataTypeMap.put(AOJConstants.DataKeys.measureMode, Integer.class);
        sDataTypeMap.put(AOJConstants.DataKeys.CurOxiThr, Integer.class);
        sDataTypeMap.put(AOJConstants.DataKeys.HRLowThr, Integer.class);
        sDataTypeMap.put(AOJConstants.DataKeys.HRHighThr, Integer.class);
    }

    /**
     * Deprecated aliases RR, HR and BP hold the same text as rr, hr and bp, so either spelling
     * finds the same registry entry.
     */
    public static class DataKey {
        public static String deviceType = "deviceType";
        public static String deviceId = "deviceId";
        public static String time = "time";
        public static String receiveTime = "receiveTime";
        public static String leadOn = "leadOn";
        public static String crc = "crc";
        public static String flash = "flash";
        public static String activity = "activity";
        public static String posture = "posture";
        public static String activityState = "activityState";
        public static String activityScore = "activityScore";
        public static String magnification = "magnification";
        public static String ecg = "ecg";
        /**
         * ecgInMillivolt and smoothEcgInMillivolt are deprecated but still registered above with
         * float[] as their type.
         */
        @Deprecated
        public static String ecgInMillivolt = "ecgInMillivolt";
        @Deprecated
        public static String smoothEcgInMillivolt = "smoothEcgInMillivolt";
        public static String acc = "acc";
        public static String accMinor = "accMinor";
        public static String accOffset = "accOffset";
        public static String rr = "rr";
        public static String rri = "rri";
        public static String rwl = "rwl";
        public static String hr = "hr";
        public static String rmssd = "rmssd";
        /**
         * fbAlgo and eteResult are deprecated and have no registry entry, so getDataType returns
         * null for them. EEAlgo is the key registered with ETEResult.
         */
        @Deprecated
        public static String fbAlgo = "fbAlgo";
        public static String EEAlgo = "EEAlgo";
        public static String denoiseEcg = "denoiseEcg";
        @Deprecated
        public static String eteResult = "eteResult";
        public static String avRR = "avRR";
        public static String temperature = "temperature";
        public static String pulsewaveEnable = "pulsewaveEnable";
        public static String accAccuracy = "accAccuracy";
        public static String ecgFrequency = "ecgFrequency";
        public static String accFrequency = "accFrequency";
        public static String protocol = "protocol";
        public static String hwVer = "hwVer";
        public static String fwVer = "fwVer";
        public static String fwError = "fwError";
        public static String battery = "battery";
        public static String deviceBattery = "deviceBattery";
        public static String deviceInfo = "deviceInfo";
        public static String accTemperature = "accTemperature";
        public static String chipTemperature = "chipTemperature";
        public static String accActivity = "accActivity";
        public static String accStepOffset = "accStepOffset";
        public static String accStepTotal = "accStepTotal";
        public static String rssi = "rssi";
        public static String dataStreamMode = "dataStreamMode";
        public static String dataMode = "dataMode";
        public static String noise = "noise";
        public static String snr = "snr";
        public static String sensorBlocks = "sensorBlocks";
        /**
         * None of these four temperature keys has a registry entry.
         */
        public static String displayBodyTemperature = "displayBodyTemperature";
        public static String tempInCompensation = "tempInCompensation";
        public static String tempCompensation = "tempCompensation";
        public static String rawSkinTemperature = "rawSkinTemperature";
        @Deprecated
        public static String RR = "rr";
        @Deprecated
        public static String HR = "hr";
        public static String bp = "bp";
        @Deprecated
        public static String BP = "bp";

        /**
         * recordTime and timeZone are unregistered here. CloudEvent keeps its own type map that
         * has recordTime and a lower-case timezone key.
         */
        public static String recordTime = "recordTime";
        public static String timeZone = "timeZone";
    }

    /**
     * Builds the list from DataKey.class through ObjectUtils on the first call, then returns the
     * same cached instance to every caller. Being synchronized, concurrent first calls build it
     * only once.
     */
    public static synchronized List<String> getKeyNameList() {
        if (dataKeyFields == null) {
            dataKeyFields = ObjectUtils.getFieldsNameList(DataKey.class);
        }
        return dataKeyFields;
    }

    /**
     * Setting this back to null makes the next getKeyNameList call rebuild the list.
     */
    public static List<String> dataKeyFields = null;

}
