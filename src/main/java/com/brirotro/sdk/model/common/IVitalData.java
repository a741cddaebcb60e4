/*
 * Holds one vital-sign record as a few device identity fields plus an open key/value extras map
 * that subclasses store. Nearly every typed accessor here is a thin wrapper over getData and
 * putData, keyed by DataType.DataKey or device constant names. Scalar getters turn a missing value
 * into a sentinel such as -1 or false. Array setters ignore null or empty input, and the add
 * methods append to whatever array is already stored. initWithFormated fills the record from a
 * parsed JSON file record, and format flattens it back into an ordered map that toSimpleString
 * renders as JSON.
 */
package com.brirotro.sdk.model.common;

import com.brirotro.sdk.command.checkmeo2.CheckmeO2Constants;
import com.brirotro.sdk.datakeys.VivaDataKeys.ExtraDataKeys;
import com.brirotro.sdk.data.DataJsonConverter;
import com.brirotro.sdk.device.aoj.AOJConstants;
import com.brirotro.sdk.device.bp5s.BP5SConstant;
import com.brirotro.sdk.device.sig.bp.BleSigBPConstants;
import com.brirotro.sdk.device.sig.glucose.BleSigGlucoseConstants;
import com.brirotro.sdk.common.utils.StringUtils;
import com.brirotro.sdk.helper.ArrayConcat;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.common.DataType.DataKey;
import com.brirotro.sdk.utils.DateFormat;
import com.brirotro.sdk.utils.ObjectUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * IVitalData model
 * <p>Defines HR, ECG etc data</p>
 */
public abstract class IVitalData implements Serializable {

    abstract public void setId(long id);

    abstract public long getId();

    abstract public Long getTime();

    abstract public void setTime(Long time);

    abstract public Map<String, Object> getExtras();

    abstract public void setExtras(Map<String, Object> extras);

    /**
     * True only when extras exists, is non-empty and maps the key to a non-null value; unlike
     * getData, this check also tolerates a null extras map.
     */
    public boolean hasData(String dataKey) {
        return getExtras() != null && !getExtras().isEmpty() && getExtras().containsKey(dataKey) && getExtras().get(dataKey) != null;
    }

    public <T> T getData(String dataKey) {
        // Returns null both for an empty map and for a key mapped to null; the cast is unchecked,
        // so a mismatched T shows up as a ClassCastException where the caller assigns the result.
        if (getExtras().isEmpty() || getExtras().get(dataKey) == null) {
            return null;
        }
        return (T) getExtras().get(dataKey);
    }

    /**
     * Stores the value as given, including null, so the key then counts for the containsKey checks
     * in format even when its value is null.
     */
    public <T> void putData(String key, T value) {
        getExtras().put(key, value);
    }

    /**
     * Does nothing when extras is null; the type parameter plays no part in the removal.
     */
    public <T> void removeData(String key) {
        if (getExtras() != null) {
            getExtras().remove(key);
        }
    }

    public Integer getHR() {
        // A missing heart rate is reported as -1 rather than null, e.g. an empty extras map gives
        // -1; the RMSSD, RR and average RR getters below follow the same rule.
        return getData(DataKey.hr) == null ? -1 : getData(DataKey.hr);
    }

    public void setHR(Integer hr) {
        putData(DataKey.hr, hr);
    }

    public Integer getRMSSD() {
        return getData(DataKey.rmssd) == null ? -1 : getData(DataKey.rmssd);
    }

    public void setRmssd(Integer rmssd) {
        putData(DataKey.rmssd, rmssd);
    }

    public Integer getRR() {
        return getData(DataKey.rr) == null ? -1 : getData(DataKey.rr);
    }

    public void setRR(Integer rr) {
        putData(DataKey.rr, rr);
    }

    public Integer getAverageRR() {
        return getData(DataKey.avRR) == null ? -1 : getData(DataKey.avRR);
    }

    public void setAverageRR(Integer averageRR) {
        putData(DataKey.avRR, averageRR);
    }

    public int[] getRWL() {
        return getData(DataKey.rwl);
    }

    public void setRWL(int[] rwl) {
        // Null or empty input is ignored, so an already stored array is kept rather than cleared;
        // the other array setters follow the same rule.
        if (rwl != null && rwl.length > 0) {
            putData(DataKey.rwl, rwl);
        }
    }

    /**
     * The first call stores the given array itself, otherwise the stored array is replaced by
     * ArrayConcat.concat of the old and new values; unlike setRWL, a call with no arguments stores
     * an empty array when nothing was stored yet.
     */
    public void addRWL(int... rwl) {
        if (rwl == null) {
            return;
        }
        int[] originalRWL = getRWL();
        if (originalRWL == null) {
            putData(DataKey.rwl, rwl);
        } else {
            putData(DataKey.rwl, ArrayConcat.concat(originalRWL, rwl));
        }
    }

    public int[] getRRI() {
        return getData(DataKey.rri);
    }

    public void setRRI(int[] rri) {
        if (rri != null && rri.length > 0) {
            putData(DataKey.rri, rri);
        }
    }

    /**
     * Same append pattern as addRWL, applied to the RRI array.
     */
    public void addRRI(int... rri) {
        if (rri == null) {
            return;
        }
        int[] originalRRI = getRRI();
        if (originalRRI == null) {
            putData(DataKey.rri, rri);
        } else {
            putData(DataKey.rri, ArrayConcat.concat(originalRRI, rri));
        }
    }

    /**
     * Returns -1 when no magnification is stored, which getEcgInMillivolt treats as invalid.
     */
    public int getMagnification() {
        Integer magnification = getData(DataKey.magnification);
        return magnification == null ? -1 : magnification;
    }

    public void setMagnification(int magnification) {
        putData(DataKey.magnification, magnification);
    }

    /**
     * A missing temperature is reported as -1f.
     */
    public Float getTemperature() {
        return getData(DataKey.temperature) == null ? -1f : getData(DataKey.temperature);
    }

    public void setTemperature(Float temperature) {
        putData(DataKey.temperature, temperature);
    }

    public int[] getECG() {
        return getData(DataKey.ecg);
    }

    public void setECG(int[] ecg) {
        if (ecg != null && ecg.length > 0) {
            putData(DataKey.ecg, ecg);
        }
    }

    /**
     * Same append pattern as addRWL, applied to the raw ECG samples.
     */
    public void addECG(int... ecg) {
        if (ecg == null) {
            return;
        }
        int[] originalECG = getECG();
        if (originalECG == null) {
            putData(DataKey.ecg, ecg);
        } else {
            putData(DataKey.ecg, ArrayConcat.concat(originalECG, ecg));
        }
    }

    /**
     * 单位：mV
     */
    public float[] getEcgInMillivolt() {
        // Divides each raw ECG sample by the stored magnification, for example sample 7552 with
        // magnification 3776 gives 2.0 mV; the result has one entry per raw sample, and null is
        // returned when no ECG is stored.
        if (getECG() == null) return null;
        Integer magnification = getData(DataKey.magnification);
        if (magnification == null || magnification <= 0) {
            // A missing, zero or negative magnification falls back to this fixed divisor, so the
            // division never uses zero or flips the sign.
            magnification = 3776;
        }
        int[] ecg = getECG();
        float[] ecgMv = new float[ecg.length];
        for (int i = 0; i < ecg.length; i++) {
            ecgMv[i] = ecg[i] / (magnification * 1.0f);
        }
        return ecgMv;
    }

    /**
     * An absent lead-on flag reads as false; isFlash does the same, while isActivity returns null
     * when absent.
     */
    public Boolean isLeadOn() {
        Boolean leadOn = getData(DataKey.leadOn);
        if (leadOn == null) {
            return false;
        } else {
            return leadOn;
        }
    }

    public void setLeadOn(Boolean leadOn) {
        putData(DataKey.leadOn, leadOn);
    }

    public Boolean isFlash() {
        Boolean isFlash = getData(DataKey.flash);
        if (isFlash == null) {
            return false;
        } else {
            return isFlash;
        }
    }

    public void setFlash(Boolean flash) {
        putData(DataKey.flash, flash);
    }

    public Boolean isActivity() {
        return getData(DataKey.activity);
    }

    public void setActivity(Boolean activity) {
        putData(DataKey.activity, activity);
    }

    public Motion[] getACC() {
        return getData(DataKey.acc);
    }

    public void setACC(Motion[] acc) {
        if (acc != null && acc.length > 0) {
            putData(DataKey.acc, acc);
        }
    }

    /**
     * Same append pattern as addRWL, applied to the Motion array.
     */
    public void addACC(Motion... acc) {
        if (acc == null) {
            return;
        }
        Motion[] originalACC = getACC();
        if (originalACC == null) {
            putData(DataKey.acc, acc);
        } else {
            putData(DataKey.acc, ArrayConcat.concat(originalACC, acc));
        }
    }

    public int[] getACCOffset() {
        return getData(DataKey.accOffset);
    }

    public void setACCOffset(int[] accOffset) {
        if (accOffset != null && accOffset.length > 0) {
            putData(DataKey.accOffset, accOffset);
        }
    }

    /**
     * Returns -1 when no accelerometer accuracy is stored.
     */
    public int getAccAccuracy() {
        Integer accAccuracy = getData(DataKey.accAccuracy);
        return accAccuracy == null ? -1 : accAccuracy;
    }

    public void setAccAccuracy(int accAccuracy) {
        putData(DataKey.accAccuracy, accAccuracy);
    }

    abstract public String getDeviceSN();

    abstract public void setDeviceSN(String sn);

    abstract public String getDeviceID();

    abstract public void setDeviceID(String deviceId);

    abstract public DeviceModel getDeviceModel();

    abstract public void setDeviceModel(DeviceModel deviceModel);

    abstract public String getDeviceName();

    abstract public void setDeviceName(String deviceName);

    /**
     * Compares device IDs ignoring case; returns false when either ID is empty by
     * StringUtils.isEmpty, so two records without IDs never count as the same device.
     */
    public boolean isFromSameDevice(IVitalData object) {
        if (object == null) return false;
        if (StringUtils.isEmpty(object.getDeviceID()) || StringUtils.isEmpty(getDeviceID())) {
            return false;
        }
        return getDeviceID().equalsIgnoreCase(object.getDeviceID());
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, using extrasHashCode so that array values
        // contribute by content.
        return Objects.hash(getDeviceID(), getDeviceSN(), getDeviceName(), getDeviceModel(), extrasHashCode(getExtras()));
    }

    /**
     * Sums the key hash XOR the value hash for each entry, so the result does not depend on
     * iteration order; wrapping the value in a one-element array lets Arrays.deepHashCode hash
     * int[] and Motion[] values by their contents.
     */
    private static int extrasHashCode(Map<String, Object> extras) {
        if (extras == null) return 0;
        int h = 0;
        for (Map.Entry<String, Object> e : extras.entrySet()) {
            h += Objects.hashCode(e.getKey()) ^ Arrays.deepHashCode(new Object[]{e.getValue()});
        }
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal when device ID, serial number, name and model match and ObjectUtils.mapDeepEquals
        // holds for the extras; id and getTime() are compared only as far as they also appear in
        // extras, and the model is compared by reference.
        if (this == obj) return true;
        if (!(obj instanceof IVitalData)) return false;
        IVitalData data = (IVitalData) obj;
        return Objects.equals(getDeviceID(), data.getDeviceID()) &&
                Objects.equals(getDeviceSN(), data.getDeviceSN()) &&
                Objects.equals(getDeviceName(), data.getDeviceName()) &&
                getDeviceModel() == data.getDeviceModel() &&
                ObjectUtils.mapDeepEquals(getExtras(), data.getExtras());
    }

    /***
     * 初始化通过JSON转换过来的SampleData, EventData的数据
     */
    public void initWithFormated(DataJsonConverter.DataFormatedFile data) {
        // Every field is written even when null, so afterwards each of these keys exists in
        // extras; when two constants name the same key, the later put wins.
        setDeviceID(data.deviceID);
        setDeviceSN(data.deviceSN);
        setDeviceName(data.deviceName);
        setDeviceModel(data.deviceModel);
        // Time is kept both in the field and under DataKey.time, which format uses as a fallback
        // when getTime() returns null.
        setTime(data.time);
        putData(DataKey.deviceType, data.deviceType);
        putData(DataKey.time, data.time);
        putData(DataKey.receiveTime, data.receiveTime);
        putData(DataKey.leadOn, data.leadOn);
        putData(DataKey.crc, data.crc);
        putData(DataKey.flash, data.flash);
        putData(DataKey.activity, data.activity);
        putData(DataKey.activityState, data.activityState);
        putData(DataKey.activityScore, data.activityScore);
        putData(DataKey.posture, data.posture);
        putData(DataKey.magnification, data.magnification);
        putData(DataKey.acc, data.acc);
        putData(DataKey.accMinor, data.acc_minor);
        putData(DataKey.accOffset, data.accOffset);
        putData(DataKey.ecg, data.ecg);
        putData(DataKey.rri, data.rri);
        putData(DataKey.rwl, data.rwl);
        putData(DataKey.rr, data.rr);
        putData(DataKey.hr, data.hr);
        putData(DataKey.rmssd, data.rmssd);
        putData(DataKey.snr, data.snr);
        putData(DataKey.noise, data.noise);
        putData(DataKey.temperature, data.temperature);
        putData(DataKey.accTemperature, data.accTemperature);
        putData(DataKey.chipTemperature, data.chipTemperature);
        putData(DataKey.rawSkinTemperature, data.rawSkinTemperature);
        putData(DataKey.displayBodyTemperature, data.displayBodyTemperature);
        putData(DataKey.accActivity, data.accActivity);
        putData(DataKey.accStepOffset, data.accStepOffset);
        putData(DataKey.accStepTotal, data.accStepTotal);
        putData(DataKey.bp, data.bp);
        putData(DataKey.avRR, data.avRR);
        putData(DataKey.accAccuracy, data.accAccuracy);
        putData(DataKey.accFrequency, data.accFrequency);
        putData(DataKey.ecgFrequency, data.ecgFrequency);
        putData(DataKey.rssi, data.rssi);
        putData(DataKey.battery, data.battery);
        // These JSON fields are stored under ExtraDataKeys names, so the extras key differs from
        // the JSON field name.
        putData(ExtraDataKeys.firmwareVersion, data.fw);
        putData(ExtraDataKeys.displayTemperature, data.displayTemp);
        putData(ExtraDataKeys.rawTemperature, data.rawTemp);
        putData(ExtraDataKeys.temperatureStatus, data.temperatureStatus);
        putData(CheckmeO2Constants.DataKeys.spo2, data.spo2);
        putData(CheckmeO2Constants.DataKeys.pi, data.pi);
        putData(CheckmeO2Constants.DataKeys.pr, data.pr);
        putData(CheckmeO2Constants.DataKeys.steps, data.steps);
        putData(CheckmeO2Constants.DataKeys.accVectorSum, data.accVectorSum);
        putData(CheckmeO2Constants.DataKeys.chargerStatus, data.chargerStatus);
        putData(CheckmeO2Constants.DataKeys.waveForm, data.waveForm);
        putData(CheckmeO2Constants.DataKeys.fileLength, data.fileLength);
        putData(CheckmeO2Constants.DataKeys.leadOnCheckMe, data.leadOnCheckMe);
        putData(BP5SConstant.DataKeys.sys, data.sys);
        putData(BP5SConstant.DataKeys.dia, data.dia);
        putData(BP5SConstant.DataKeys.dia, data.dia);
        putData(BP5SConstant.DataKeys.heartRate, data.heartRate);
        putData(BP5SConstant.DataKeys.hsdValue, data.hsdValue);
        putData(BP5SConstant.DataKeys.arrhythmia, data.arrhythmia);
        putData(BleSigGlucoseConstants.DataKeys.unit, data.unit);
        putData(BleSigGlucoseConstants.DataKeys.glucose, data.glucose);
        putData(BleSigGlucoseConstants.DataKeys.bgmLocation, data.bgmLocation);
        putData(BleSigGlucoseConstants.DataKeys.bgmType, data.bgmType);
        putData(BleSigGlucoseConstants.DataKeys.sequenceNumber, data.sequenceNumber);
        putData(BleSigGlucoseConstants.DataKeys.productType, data.productType);
        putData(BleSigGlucoseConstants.DataKeys.manufacturer, data.manufacturer);
        putData(BleSigGlucoseConstants.DataKeys.context, data.context);
        putData(BleSigGlucoseConstants.DataKeys.status, data.status);
        // productType is written under both the glucose and the BP constant, so it can be found
        // through either key set.
        putData(BleSigBPConstants.DataKeys.productType, data.productType);
        putData(BleSigBPConstants.DataKeys.userId, data.userId);
        putData(AOJConstants.DataKeys.measureIndex, data.measureIndex);
        putData(AOJConstants.DataKeys.measureMode, data.measureMode);
        putData(AOJConstants.DataKeys.CurOxiThr, data.CurOxiThr);
        putData(AOJConstants.DataKeys.HRLowThr, data.HRLowThr);
        putData(AOJConstants.DataKeys.HRHighThr, data.HRHighThr);
    }

    abstract public void addExtras(Map<String, Object> extras);

    /**
     * Builds an insertion-ordered map: identity fields and record time first, then fixed vital
     * keys in a set order, then the remaining DataType keys sorted by name, then the algorithm
     * result and device-specific keys; putting a key that already exists keeps its first position.
     */
    public Map<String, Object> format() {
        Map<String, Object> formatted = new LinkedHashMap<>();
        // Both spellings are written; SampleDataDeserializer accepts either one when reading back.
        formatted.put("deviceId", getDeviceID());
        formatted.put("deviceID", getDeviceID());
        formatted.put("deviceName", getDeviceName());
        formatted.put("deviceModel", getDeviceModel());
        formatted.put("deviceSN", getDeviceSN());
        // Needs either getTime() or a DataKey.time extra to be non-null, because the chosen value
        // is unboxed to a primitive long.
        long recordTime = getTime() == null ? (Long) getData(DataKey.time) : getTime();
        formatted.put("recordTime", recordTime);
        formatted.put("recordDateTime", DateFormat.format(recordTime, DateFormat.sPattern));
        // containsKey rather than hasData is used, so keys stored with null values, as after
        // initWithFormated, still appear with null.
        if (getExtras().containsKey(DataKey.flash)) {
            formatted.put("flash", getData(DataKey.flash));
        }
        if (getExtras().containsKey(DataKey.leadOn)) {
            formatted.put("leadOn", getData(DataKey.leadOn));
        }
        if (getExtras().containsKey(DataKey.hr)) {
            formatted.put("hr", getData(DataKey.hr));
        }
        if (getExtras().containsKey(DataKey.rmssd)) {
            formatted.put("rmssd", getData(DataKey.rmssd));
        }
        if (getExtras().containsKey(DataKey.rr)) {
            formatted.put("rr", getData(DataKey.rr));
        }
        if (getExtras().containsKey(DataKey.rri)) {
            formatted.put("rri", getData(DataKey.rri));
        }
        if (getExtras().containsKey(DataKey.rwl)) {
            formatted.put("rwl", getData(DataKey.rwl));
        }
        if (getExtras().containsKey(DataKey.acc)) {
            formatted.put("acc", getData(DataKey.acc));
        }
        if (getExtras().containsKey(DataKey.ecg)) {
            formatted.put("ecg", getData(DataKey.ecg));
        }
        if (getExtras().containsKey(DataKey.snr)) {
            formatted.put("snr", getData(DataKey.snr));
        }
        if (getExtras().containsKey(DataKey.noise)) {
            formatted.put("noise", getData(DataKey.noise));
        }
        if (getExtras().containsKey(DataKey.deviceType)) {
            formatted.put("deviceType", getData(DataKey.deviceType));
        }
        if (getExtras().containsKey(DataKey.time)) {
            formatted.put("time", getData(DataKey.time));
        }
        if (getExtras().containsKey(DataKey.ecgFrequency)) {
            formatted.put("ecgFrequency", getData(DataKey.ecgFrequency));
        }
        if (getExtras().containsKey(DataKey.deviceType)) {
            formatted.put("deviceType", getData(DataKey.deviceType));
        }
        List<String> dataKeyList = DataType.getKeyNameList();

        // remaining keys, sorted by name
        Map<String, Object> temp = new TreeMap<>();
        // Names are matched ignoring case, and keys already written above or handled separately
        // below, such as EEAlgo, are skipped here so none is written twice.
        for (String dataKey : dataKeyList) {
            if (dataKey.equalsIgnoreCase("deviceID")
                    || dataKey.equalsIgnoreCase("deviceName")
                    || dataKey.equalsIgnoreCase("deviceModel")
                    || dataKey.equalsIgnoreCase("deviceType")
                    || dataKey.equalsIgnoreCase("time")
                    || dataKey.equalsIgnoreCase(DataKey.hr)
                    || dataKey.equalsIgnoreCase(DataKey.rmssd)
                    || dataKey.equalsIgnoreCase(DataKey.rr)
                    || dataKey.equalsIgnoreCase(DataKey.acc)
                    || dataKey.equalsIgnoreCase(DataKey.ecg)
                    || dataKey.equalsIgnoreCase(DataKey.rri)
                    || dataKey.equalsIgnoreCase(DataKey.rwl)
                    || dataKey.equalsIgnoreCase(DataKey.leadOn)
                    || dataKey.equalsIgnoreCase(DataKey.flash)
                    || dataKey.equalsIgnoreCase(DataKey.snr)
                    || dataKey.equalsIgnoreCase(DataKey.noise)
                    || dataKey.equalsIgnoreCase(DataKey.EEAlgo)
                    || dataKey.equalsIgnoreCase(DataKey.deviceType)
                    || dataKey.equalsIgnoreCase(DataKey.time)
                    || dataKey.equalsIgnoreCase(DataKey.ecgFrequency)
                    || dataKey.equalsIgnoreCase(DataKey.deviceType)
            ) {
                continue;
            } else if (dataKey.equalsIgnoreCase("BP") && getExtras().containsKey(dataKey)) {
                temp.put("bp", getData(DataKey.bp));
            } else if (dataKey.equalsIgnoreCase(DataKey.ecgFrequency) && getExtras().containsKey(dataKey)) {
                temp.put("sf", getData(DataKey.ecgFrequency));
            } else {
                if (getExtras().containsKey(dataKey)) {
                    temp.put(dataKey, getData(dataKey));
                }
            }
        }
        // Appends the sorted remainder after the fixed fields; iterating the TreeMap yields keys
        // in alphabetical order.
        for (Map.Entry<String, Object> stringObjectEntry : temp.entrySet()) {
            formatted.put(stringObjectEntry.getKey(), stringObjectEntry.getValue());
        }
        // All three sources write the same EEAlgo key and the last put wins, so an EEAlgo value
        // beats fbAlgo, which beats eteResult; with only eteResult present, its value is written
        // under EEAlgo.
        if (getExtras().containsKey(DataKey.eteResult)) {
            formatted.put(DataKey.EEAlgo, getData(DataKey.eteResult));
        }
        if (getExtras().containsKey(DataKey.fbAlgo)) {
            formatted.put(DataKey.EEAlgo, getData(DataKey.fbAlgo));
        }
        if (getExtras().containsKey(DataKey.EEAlgo)) {
            formatted.put(DataKey.EEAlgo, getData(DataKey.EEAlgo));
        }

        //check Me Data
        List<String> dataKeyList1 = CheckmeO2Constants.DataKeys.getKeyNameList();
        // Removes names already handled by the DataType pass, so those keys are not written again
        // with this device's values.
        dataKeyList1.removeAll(dataKeyList);
        for (String key : dataKeyList1) {
            if (getExtras().containsKey(key)) {
                formatted.put(key, getData(key));
            }
        }


        //check BP5S Data
        List<String> dataKeyList2 = BP5SConstant.DataKeys.getKeyNameList();
        // Same filtering as for the CheckmeO2 keys, applied to the BP5S key names.
        dataKeyList2.removeAll(dataKeyList);
        for (String key : dataKeyList2) {
            if (getExtras().containsKey(key)) {
                formatted.put(key, getData(key));
            }
        }

        //check BLE SIG Glucose Data
        List<String> dataKeyList3 = BleSigGlucoseConstants.DataKeys.getKeyNameList();
        // Same filtering, applied to the BLE SIG glucose key names.
        dataKeyList3.removeAll(dataKeyList);
        for (String key : dataKeyList3) {
            if (getExtras().containsKey(key)) {
                formatted.put(key, getData(key));
            }
        }

        //check BLE SIG BP DATA
        List<String> dataKeyList4 = BleSigBPConstants.DataKeys.getKeyNameList();
        // Same filtering, applied to the BLE SIG blood pressure key names.
        dataKeyList4.removeAll(dataKeyList);
        for (String key : dataKeyList4) {
            if (getExtras().containsKey(key)) {
                formatted.put(key, getData(key));
            }
        }

        //check AOJ Data
        String[] aojKeys = {AOJConstants.DataKeys.measureIndex, AOJConstants.DataKeys.measureMode,
                AOJConstants.DataKeys.CurOxiThr, AOJConstants.DataKeys.HRLowThr, AOJConstants.DataKeys.HRHighThr};
        // The AOJ keys come from a fixed array and are not filtered against the DataType list.
        for (String key : aojKeys) {
            if (getExtras().containsKey(key)) {
                formatted.put(key, getData(key));
            }
        }

        return formatted;

    }

    @Override
    public String toString() {
        // Returns Object's class-and-hash string; toSimpleString gives the contents.
        return super.toString();
    }

    public String toSimpleString() {
        // Renders the ordered map from format, so the JSON keys follow the order built there.
        return DataJsonConverter.toSimpleFileJson(format());
    }
}
