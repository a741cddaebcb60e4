/*
 * Converts device vital-sign data to and from JSON using one shared Gson instance, which is set up
 * once when the class loads. That instance writes booleans as 1/0 and writes Motion arrays as
 * nested [x, y, z] arrays, and it reads both forms back. fromFileJson reads a whole record into
 * DataFormatedFile, and the two toFileJson variants write a key/value map after removing heavy or
 * internal keys from it. Each DataFormatedNet* class and DataEvent copies one VitalData or Event
 * into flat public fields, and those fields' names and @SerializedName values set the JSON keys.
 * The scale helpers round temperatures before they are turned into text.
 */
package com.brirotro.sdk.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.brirotro.no.nordicsemi.android.nrftoolbox.gls.GlucoseRecord;
import com.brirotro.sdk.datakeys.VivaDataKeys;
import com.brirotro.sdk.command.checkmeo2.CheckmeO2Constants;
import com.brirotro.sdk.device.aoj.AOJConstants;
import com.brirotro.sdk.device.bp5s.BP5SConstant;
import com.brirotro.sdk.device.sig.bp.BleSigBPConstants;
import com.brirotro.sdk.device.sig.glucose.BleSigGlucoseConstants;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.Event;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.model.SampleData;
import com.brirotro.sdk.model.common.DataType;
import com.brirotro.sdk.model.common.SampleDataDeserializer;
import com.brirotro.sdk.repository.local.database.VitalData;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.vital.ete.ETEResult;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataJsonConverter {

    /**
     * Built in the static block below and never reassigned, so all four static entry points share
     * the same adapters and naming rules.
     */
    private static Gson gson;
    static {
        // Adapters must be registered before create(); a Gson instance built earlier would not use
        // them.
        GsonBuilder builder = new GsonBuilder();
        BooleanSerializer booleanSerializer = new BooleanSerializer();
        // Registering both the boxed and the primitive type makes Boolean and boolean fields both
        // go through the 1/0 mapping.
        builder.registerTypeAdapter(Boolean.class,booleanSerializer);
        builder.registerTypeAdapter(Boolean.TYPE,booleanSerializer);
        // Only the array type is registered, so a lone Motion field would still use Gson's default
        // reflective layout rather than [x, y, z].
        builder.registerTypeAdapter(Motion[].class,new MotionArraySerializer());
        // Any SampleData that is read, including through toSampleData, is built by
        // SampleDataDeserializer instead of Gson's reflective default.
        builder.registerTypeAdapter(SampleData.class,new SampleDataDeserializer());
        gson = builder.create();
    }
    /**
     * The private constructor prevents instances; every member is static or a nested type.
     */
    private DataJsonConverter(){}

    /**
     * Because of the registered adapters, "flash": 1 becomes Boolean true and "acc": [[1,2,3]]
     * becomes one Motion. JSON keys "deviceId", "recordTime" and "sf" fill deviceID, time and
     * ecgFrequency.
     */
    public static DataFormatedFile fromFileJson(String json){
        return gson.fromJson(json,DataFormatedFile.class);
    }

    /**
     * The caller's map is changed in place: the two keys stay removed after the call, so pass a
     * copy if the caller still needs them.
     */
    public static String toFileJson(Map<String,Object> formated){
        // The millivolt ECG and the device info entries are left out of the full file form; every
        // other entry is written.
        formated.remove(DataType.DataKey.ecgInMillivolt);
        formated.remove(DataType.DataKey.deviceInfo);
        return gson.toJson(formated);
    }

    /**
     * Input passes through the SampleData deserializer registered above, not through
     * field-by-field reflection.
     */
    public static SampleData toSampleData(String json){
        return gson.fromJson(json,SampleData.class);
    }

    /**
     * A reduced form: besides the two keys toFileJson drops, it also drops the waveform and array
     * entries (acc, accMinor, rri, ecg, denoiseEcg, rwl, accOffset) and EEAlgo. The map is mutated
     * the same way.
     */
    public static String toSimpleFileJson(Map<String,Object> formated){
        formated.remove(DataType.DataKey.acc);
        formated.remove(DataType.DataKey.accMinor);
        formated.remove(DataType.DataKey.rri);
        formated.remove(DataType.DataKey.ecg);
        formated.remove(DataType.DataKey.denoiseEcg);
        formated.remove(DataType.DataKey.rwl);
        formated.remove(DataType.DataKey.accOffset);
        formated.remove(DataType.DataKey.ecgInMillivolt);
        formated.remove(DataType.DataKey.EEAlgo);
        formated.remove(DataType.DataKey.deviceInfo);
        return gson.toJson(formated);
    }



    // Booleans are written as 1/0; reading accepts both numbers and booleans
    public static class BooleanSerializer implements JsonSerializer<Boolean>,JsonDeserializer<Boolean> {

        /**
         * The integer check comes first: 1 gives true and any other integer, such as 0 or 2, gives
         * false. A JSON true makes getAsInt throw, and the catch then reads it as a boolean, so
         * true gives true.
         */
        @Override
        public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Guards a direct call with no element; a JSON value that cannot be read as an int or
            // a boolean fails again inside the catch and that exception propagates.
            if(json == null){
                return null;
            }
            try {
                return json.getAsInt() == 1;
            }catch (Throwable t){
                return json.getAsBoolean();
            }
        }

        @Override
        public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context) {
            if(src == null){
                return JsonNull.INSTANCE;
            }
            // Boolean.TRUE.equals also handles an unboxed value: true becomes 1 and false becomes
            // 0.
            return new JsonPrimitive(Boolean.TRUE.equals(src) ? 1 : 0);
        }
    }

    // Each Motion is stored as a [x, y, z] array
    public static class MotionArraySerializer implements JsonSerializer<Motion[]>,JsonDeserializer<Motion[]>{
        @Override
        public Motion[] deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

            JsonArray motionsJson = json.getAsJsonArray();
            List<Motion> motions = new ArrayList<>();
            for(int i=0;i<motionsJson.size();i++){
                JsonArray a = motionsJson.get(i).getAsJsonArray();
                Motion motion = new Motion(a.get(0).getAsInt(),a.get(1).getAsInt(),a.get(2).getAsInt());
                motions.add(motion);
            }
            // The list is copied into an exact-size array so the result length equals the number
            // of inner arrays; empty input gives an empty array.
            Motion[] data = new Motion[motions.size()];
            motions.toArray(data);
            return data;
        }

        @Override
        public JsonElement serialize(Motion[] src, Type typeOfSrc, JsonSerializationContext context) {
            if(src == null){
                return JsonNull.INSTANCE;
            }
            JsonArray motionsJson = new JsonArray();
            for(int i=0;i<src.length;i++){
                JsonArray a = new JsonArray();
                a.add(src[i].getX());
                a.add(src[i].getY());
                a.add(src[i].getZ());
                motionsJson.add(a);
            }
            return motionsJson;
        }
    }

    /**
     * Target type for fromFileJson: it holds the union of keys written by the different device
     * kinds, and any key absent from the JSON leaves its field null.
     */
    public static class DataFormatedFile implements Serializable{
        public Long receiveTime;
        /**
         * The JSON key is "deviceId" while the field is deviceID; renaming the field without the
         * annotation would break reading existing files.
         */
        @SerializedName("deviceId")
        public String deviceID;
        public String deviceSN;
        public DeviceModel deviceModel;
        public Integer sequenceNumber;
        public String userId;
        /**
         * Read through BooleanSerializer, so a stored 1/0 or true/false both land here.
         */
        public Boolean flash;
        public String fw;
        public String unit;
        public String deviceType;
        /**
         * Files name this field "recordTime"; the field name time alone would not match.
         */
        @SerializedName("recordTime")
        public Long time;
        public Integer rssi;
        public Integer battery;
        public Integer measureMode;
        public String deviceName;
        public String productType;
        public Integer fileLength;

        public int [] ecg;
        public int [] rwl;
        /**
         * These two fields go through MotionArraySerializer, so they expect [[x,y,z], ...] in the
         * JSON.
         */
        public Motion [] acc;
        public Motion [] acc_minor;
        public int [] rri;
        /**
         * The ECG sampling frequency is stored under the short key "sf".
         */
        @SerializedName("sf")
        public Integer ecgFrequency;
        public Integer avRR;
        public Integer magnification;
        public Integer rmssd;
        public Integer activityState;
        public Integer posture;
        public Float displayBodyTemperature;
        public Boolean activity;
        public Integer accFrequency;
        public Integer accAccuracy;
        public Integer accActivity;
        public Integer accVectorSum;
        public Integer accStepOffset;
        public Integer accStepTotal;
        public Double activityScore;
        public Float chipTemperature;
        public Integer hr;
        public Float temperature;
        public Float accTemperature;
        public Float rawSkinTemperature;
        public Float pi;
        public Integer spo2;
        public Integer pr;
        public Integer rr;
        public Boolean crc;
        public Integer noise;
        public Double snr;

        public String bp;
        public Integer sys;
        public Integer dia;
        public Integer heartRate;

        public Integer steps;
        public int[] waveForm;
        public int[] accOffset;
        public Integer chargerStatus;

        public String rawTemp;
        public String displayTemp;

        public Integer temperatureStatus;

        public Integer measureIndex;

        public Integer status;
        public Integer glucose;
        /**
         * Filled by Gson's default reflection into GlucoseRecord.MeasurementContext, since no
         * adapter is registered for it.
         */
        public GlucoseRecord.MeasurementContext context;

        public Integer CurOxiThr;
        public Boolean arrhythmia;
        public Boolean leadOn;
        public Boolean hsdValue;
        public Integer leadOnCheckMe;
        public Integer HRHighThr;
        public Integer HRLowThr;
        public Integer bgmType;
        public Integer bgmLocation;
        public String manufacturer;
    }


    /**
     * Rounds half up to decimalPlaces decimal places. The float is widened to double first: 36.1f is
     * 36.099998474121094, which rounds at 3 places to 36.100 and comes back as 36.1f. A negative
     * decimalPlaces rounds to tens and beyond, so scale(-1, 123f) gives 120.
     */
    public static float scale(int decimalPlaces,float scaledValue){
        return BigDecimal.valueOf(scaledValue).setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP).floatValue();
    }
    public static double scale(int decimalPlaces,double scaledValue){
        return BigDecimal.valueOf(scaledValue).setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * Flattens an ECG VitalData into network fields. Temperatures become 3-decimal strings, and
     * rr/avRR accept either Integer or Float storage.
     */
    public static class DataFormatedNetECG implements Serializable{

        public DataFormatedNetECG(VitalData vitalData) {

            this.deviceID           = vitalData.deviceID;
            this.deviceSN           = vitalData.deviceSN;
            this.deviceName         = vitalData.deviceName;
            // Uses the stored deviceType when present, otherwise the name of the deviceModel enum
            // constant; deviceModel must then be non-null. Every Net class below repeats this
            // rule.
            this.deviceType         = vitalData.getData(DataType.DataKey.deviceType) == null ? vitalData.deviceModel.name() : (String) vitalData.getData(DataType.DataKey.deviceType);
            // Each value is fetched by key and cast to its expected boxed type; a missing key
            // yields null, but a value stored with another type throws ClassCastException.
            this.time               = (Long) vitalData.getData(DataType.DataKey.time);
            this.leadOn             = (Boolean) vitalData.getData(DataType.DataKey.leadOn);
            this.crc                = (Boolean) vitalData.getData(DataType.DataKey.crc);
            this.flash              = (Boolean) vitalData.getData(DataType.DataKey.flash);
            this.activity           = (Boolean) vitalData.getData(DataType.DataKey.activity);
            this.activityState      = (Integer) vitalData.getData(DataType.DataKey.activityState);
            this.activityScore      = (Integer) vitalData.getData(DataType.DataKey.activityScore);
            this.posture            = (Integer) vitalData.getData(DataType.DataKey.posture);
            this.magnification      = (Integer) vitalData.getData(DataType.DataKey.magnification);
            this.acc                = (Motion[]) vitalData.getData(DataType.DataKey.acc);
            this.acc_minor          = (Motion[]) vitalData.getData(DataType.DataKey.accMinor);
            this.accOffset          = (int[]) vitalData.getData(DataType.DataKey.accOffset);
            this.ecg                = (int[]) vitalData.getData(DataType.DataKey.ecg);
            this.rri                = (int[]) vitalData.getData(DataType.DataKey.rri);
            this.rwl                = (int[]) vitalData.getData(DataType.DataKey.rwl);
            this.hr                 = (Integer) vitalData.getData(DataType.DataKey.hr);
            this.rmssd              = (Integer) vitalData.getData(DataType.DataKey.rmssd);
            Float temperatureF = (Float) vitalData.getData(DataType.DataKey.temperature);
            // Rounds to 3 places and turns the float into text, which drops trailing zeros. For
            // example, 36.12345f gives "36.123", and 36.1f gives "36.1", not "36.100". A null
            // reading stays null instead of becoming the text "null".
            this.temperature        = temperatureF == null ? null : ("" + DataJsonConverter.scale(3, temperatureF.floatValue()));
            Float accTemperatureF = (Float) vitalData.getData(DataType.DataKey.accTemperature);
            this.accTemperature     = accTemperatureF == null ? null : ("" + DataJsonConverter.scale(3, accTemperatureF.floatValue()));
            Float chipTemperatureF = (Float) vitalData.getData(DataType.DataKey.chipTemperature);
            this.chipTemperature     = chipTemperatureF == null ? null : ("" + DataJsonConverter.scale(3, chipTemperatureF.floatValue()));

            Float rawSkinTemperature = (Float) vitalData.getData(DataType.DataKey.rawSkinTemperature);
            this.rawSkinTemperature = rawSkinTemperature == null ? null : ("" + DataJsonConverter.scale(3, rawSkinTemperature.floatValue()));
            Float displayBodyTemperature = (Float) vitalData.getData(DataType.DataKey.displayBodyTemperature);
            this.displayBodyTemperature = displayBodyTemperature == null ? null : ("" + DataJsonConverter.scale(3, displayBodyTemperature.floatValue()));

            this.accActivity        = (Integer) vitalData.getData(DataType.DataKey.accActivity);
            this.accStepOffset      = (Integer) vitalData.getData(DataType.DataKey.accStepOffset);
            this.accStepTotal       = (Integer) vitalData.getData(DataType.DataKey.accStepTotal);
            this.bp                 = (String) vitalData.getData(DataType.DataKey.bp);
            // rr may be stored as Integer or as Float. The direct cast is tried first, and a
            // ClassCastException falls back to rounding the Float, so 15.6f gives 16. A missing
            // key casts null without error and stays null.
            try {
                this.rr                 = (Integer) vitalData.getData(DataType.DataKey.rr);
            }catch (Exception ignore){
                this.rr = Math.round((Float)vitalData.getData(DataType.DataKey.rr));
            }
            // Same Integer-or-Float handling as rr: for example, 812.4f rounds to 812.
            try {
                this.avRR               = (Integer) vitalData.getData(DataType.DataKey.avRR);
            }catch (Exception ignore){
                this.avRR = Math.round((Float)vitalData.getData(DataType.DataKey.avRR));
            }
            this.accAccuracy        = (Integer) vitalData.getData(DataType.DataKey.accAccuracy);
            this.accFrequency       = (Integer) vitalData.getData(DataType.DataKey.accFrequency);
            this.ecgFrequency       = (Integer) vitalData.getData(DataType.DataKey.ecgFrequency);
            this.rssi               = (Integer) vitalData.getData(DataType.DataKey.rssi);
            this.battery            = (Integer) vitalData.getData(DataType.DataKey.battery);
            this.snr                = (Double) vitalData.getData(DataType.DataKey.snr);
            this.noise              = (Integer) vitalData.getData(DataType.DataKey.noise);
            // The algorithm result object is kept as is and nested whole in the output, not
            // flattened.
            this.EEAlgo              = (ETEResult) vitalData.getData(DataType.DataKey.EEAlgo);
            this.dataMode           = (String) vitalData.getData(DataType.DataKey.dataMode);
        }

        /**
         * The output uses the same key names as the file format ("deviceId", "recordTime", "sf"),
         * so records written here line up with DataFormatedFile on read.
         */
        @SerializedName("deviceId")
        public String deviceID;
        public String deviceSN;
        public String deviceName;
        @SerializedName("deviceType")
        public String deviceType;
        @SerializedName("recordTime")
        public Long time;

        public Boolean leadOn;
        public Boolean crc;
        public Boolean flash;
        public Boolean activity;
        public Integer activityState;
        public Integer activityScore;
        public Integer posture;
        public Integer magnification;
        public Motion [] acc;
        public Motion [] acc_minor;
        public int [] accOffset;
        public int [] ecg;
        public int [] rri;
        public int [] rwl;
        public Integer hr;
        public Integer rmssd;
        /**
         * The five temperature fields are strings built by scale(3, …), not numbers, so consumers
         * get a fixed rounding rather than raw float digits.
         */
        public String temperature;
        public String accTemperature;
        public String chipTemperature;
        public String rawSkinTemperature;
        public String displayBodyTemperature;
        public Integer accActivity;
        public Integer accStepOffset;
        public Integer accStepTotal;
        public String bp;
        public Integer rr;
        public Integer avRR;
        public Integer accAccuracy;
        public Integer accFrequency;
        @SerializedName("sf")
        public Integer ecgFrequency;
        public Integer rssi;
        public Integer battery;
        public Double snr;
        public Integer noise;
        public ETEResult EEAlgo;
        public String dataMode;
    }

    /**
     * Flattens a thermometer reading. Firmware, raw and display temperatures are read from the
     * extra-data keys, and the two temperatures are already strings in the source.
     */
    public static class DataFormatedNetTemp implements Serializable{

        public DataFormatedNetTemp(VitalData data) {
            deviceID = data.deviceID;
            deviceSN = data.deviceSN;
            deviceName = data.deviceName;
            deviceType = data.getData(DataType.DataKey.deviceType) == null ? data.deviceModel.name() : (String) data.getData(DataType.DataKey.deviceType);
            time = (Long) data.getData(DataType.DataKey.time);
            fw = (String) data.getData(VivaDataKeys.ExtraDataKeys.firmwareVersion);
            rssi = (Integer) data.getData(DataType.DataKey.rssi);
            battery = (Integer) data.getData(DataType.DataKey.battery);
            rawTemp = (String)data.getData(VivaDataKeys.ExtraDataKeys.rawTemperature);
            displayTemp = (String) data.getData(VivaDataKeys.ExtraDataKeys.displayTemperature);
            flash = (Boolean) data.getData(DataType.DataKey.flash);
            // The key is checked first so that temperatureStatus is set only when the device
            // reported it; the field otherwise keeps its default null.
            if (data.getExtras().containsKey(VivaDataKeys.ExtraDataKeys.temperatureStatus)) {
                this.temperatureStatus = (Integer) data.getData(VivaDataKeys.ExtraDataKeys.temperatureStatus);
            }
        }

        @SerializedName("deviceId")
        public String deviceID;
        public String deviceSN;
        public String deviceName;
        public String deviceType;
        @SerializedName("recordTime")
        public Long time;
        public String fw;
        public Integer rssi;
        public Integer battery;
        public String rawTemp;
        public String displayTemp;
        public Boolean flash;
        public Integer temperatureStatus;
    }

    /**
     * Flattens a thermometer reading for the AOJ device family, adding the measurement index and
     * mode from that family's keys.
     */
    public static class DataFormatedNetAOJTemp implements Serializable{

        public DataFormatedNetAOJTemp(VitalData data) {
            deviceID = data.deviceID;
            deviceSN = data.deviceSN;
            deviceName = data.deviceName;
            deviceType = data.getData(DataType.DataKey.deviceType) == null ? data.deviceModel.name() : (String) data.getData(DataType.DataKey.deviceType);
            time = (Long) data.getData(DataType.DataKey.time);
            battery = (Integer) data.getData(DataType.DataKey.battery);
            rawTemp = (String)data.getData(VivaDataKeys.ExtraDataKeys.rawTemperature);
            displayTemp = (String) data.getData(VivaDataKeys.ExtraDataKeys.displayTemperature);
            flash = (Boolean) data.getData(DataType.DataKey.flash);
            // These two casts unbox into primitive int fields, so both keys must hold Integer
            // values; a null would throw NullPointerException during unboxing.
            measureIndex = (Integer) data.getData(AOJConstants.DataKeys.measureIndex);
            measureMode = (Integer) data.getData(AOJConstants.DataKeys.measureMode);
        }

        @SerializedName("deviceId")
        public String deviceID;
        public String deviceSN;
        public String deviceName;
        @SerializedName("deviceType")
        public String deviceType;
        @SerializedName("recordTime")
        public Long time;
        public Integer battery;
        public String rawTemp;
        public String displayTemp;
        public Boolean flash;
        /**
         * These are primitive int fields, so they are always written as numbers and never as null.
         */
        public int measureIndex;
        public int measureMode;
    }

    /**
     * Flattens a pulse-oximetry sample: pr and spo2 always, and pi, steps, waveform, battery and
     * rssi only when their keys exist. Charger status is copied into two output names.
     */
    public static class DataFormatedNetSpO2 implements Serializable{

        public DataFormatedNetSpO2(VitalData data) {
            deviceID = data.deviceID;
            deviceSN = data.deviceSN;
            deviceName = data.deviceName;
            deviceType = data.getData(DataType.DataKey.deviceType) == null ? data.deviceModel.name() : (String) data.getData(DataType.DataKey.deviceType);
            time = (Long) data.getData(DataType.DataKey.time);
            // Uses the isFlash accessor rather than the flash data key used by the ECG and
            // temperature classes.
            flash = data.isFlash();
            if(data.getExtras().containsKey(CheckmeO2Constants.DataKeys.pi)){
                Float piFloat = (Float)data.getData(CheckmeO2Constants.DataKeys.pi);
                // PI is turned into text with one decimal and a dot separator whatever the device
                // locale. For example, 2.56f gives "2.6", and a German locale would still not give
                // "2,6".
                pi = piFloat==null?null:(piFloatFormat.format(piFloat));
            }
            pr = (Integer)data.getData(CheckmeO2Constants.DataKeys.pr);
            spo2 = (Integer)data.getData(CheckmeO2Constants.DataKeys.spo2);
            // If the steps key is absent the field keeps its initial -1, so -1 means "not
            // reported"; a key present with a null value sets it to null.
            if(data.getExtras().containsKey(CheckmeO2Constants.DataKeys.steps)){
                steps = (Integer)data.getData(CheckmeO2Constants.DataKeys.steps);
            }
            if(data.getExtras().containsKey(CheckmeO2Constants.DataKeys.waveform)){
                waveform = (int[])data.getData(CheckmeO2Constants.DataKeys.waveform);
            }
            if(data.getExtras().containsKey(DataType.DataKey.battery)){
                battery = (Integer)data.getData(DataType.DataKey.battery);
            }
            // The same stored value is written under both chargerStatus and chargingStatus, so
            // readers that use either name get it.
            chargerStatus = (Integer)data.getData(CheckmeO2Constants.DataKeys.chargerStatus);
            chargingStatus = (Integer)data.getData(CheckmeO2Constants.DataKeys.chargerStatus);
            // leadOn here is the integer read from leadOnCheckMe, not a Boolean as in the ECG
            // class.
            leadOn = (Integer) data.getData(CheckmeO2Constants.DataKeys.leadOnCheckMe);
            if (data.getExtras().containsKey(DataType.DataKey.rssi)) {
                this.rssi = (Integer) data.getData(DataType.DataKey.rssi);
            }
        }

        @SerializedName("deviceId")
        public String deviceID;
        public String deviceSN;
        public String deviceName;
        @SerializedName("deviceType")
        public String deviceType;
        @SerializedName("recordTime")
        public Long time;

        public Boolean flash;
        public String pi;
        public Integer pr;
        public Integer spo2;
        /**
         * Default marking steps as not reported; the constructor overwrites it only when the key
         * exists.
         */
        public Integer steps = -1;
        public Integer chargerStatus;
        public Integer chargingStatus;
        public Integer battery;
        public Integer leadOn;
        public Integer rssi;
        public int[] waveform;
        /**
         * One static formatter is shared by every instance; the "0.0" pattern gives exactly one
         * fractional digit.
         */
        public static DecimalFormat piFloatFormat = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));

    }

    /**
     * Variant of the SpO2 shape for stored (flash) records. It adds accVectorSum and fixes leadOn
     * at -1 instead of reading it.
     */
    public static class DataFormatedNetSpO2Flash implements Serializable{
        public DataFormatedNetSpO2Flash(VitalData data) {
            deviceID = data.deviceID;
            deviceSN = data.deviceSN;
            deviceName = data.deviceName;
            deviceType = data.getData(DataType.DataKey.deviceType) == null ? data.deviceModel.name() : (String) data.getData(DataType.DataKey.deviceType);
            time = (Long) data.getData(DataType.DataKey.time);
            flash = data.isFlash();
            if (data.getExtras().containsKey(DataType.DataKey.rssi)) {
                this.rssi = (Integer) data.getData(DataType.DataKey.rssi);
            }
            if(data.getExtras().containsKey(CheckmeO2Constants.DataKeys.pi)){
                Float piFloat = (Float)data.getData(CheckmeO2Constants.DataKeys.pi);
                pi = piFloat==null?null:(piFloatFormat.format(piFloat));
            }
            this.pr = (Integer)data.getData(CheckmeO2Constants.DataKeys.pr);
            this.spo2 = (Integer)data.getData(CheckmeO2Constants.DataKeys.spo2);
            if(data.getExtras().containsKey(CheckmeO2Constants.DataKeys.steps)){
                this.steps = (Integer)data.getData(CheckmeO2Constants.DataKeys.steps);
            }
            if(data.getExtras().containsKey(CheckmeO2Constants.DataKeys.waveform)){
                waveform = (int[])data.getData(CheckmeO2Constants.DataKeys.waveform);
            }
            // The key is checked first, so accVectorSum stays at its default 0 when the record
            // lacks it.
            if(data.getExtras().containsKey(CheckmeO2Constants.DataKeys.accVectorSum)){
                this.accVectorSum = (Integer) data.getData(CheckmeO2Constants.DataKeys.accVectorSum);
            }
            if(data.getExtras().containsKey(DataType.DataKey.battery)){
                battery = (Integer)data.getData(DataType.DataKey.battery);
            }
            this.chargerStatus = (Integer)data.getData(CheckmeO2Constants.DataKeys.chargerStatus);
            // Constant -1 for every record of this type, regardless of any lead data in the
            // source.
            this.leadOn = -1;
        }

        @SerializedName("deviceId")
        public String deviceID;
        public String deviceSN;
        public String deviceName;
        public String deviceType;
        @SerializedName("recordTime")
        public Long time;

        public Boolean flash;
        public String pi;
        public Integer pr;
        public Integer spo2;
        /**
         * Initial -1 marks steps as not reported; the same meaning as in DataFormatedNetSpO2.
         */
        public Integer steps = -1;
        public Integer chargerStatus;
        public Integer battery;
        public Integer leadOn;
        public Integer rssi;
        public int[] waveform;
        /**
         * The default of 0 is written whenever the source has no accVectorSum key.
         */
        public Integer accVectorSum = 0;
        public static DecimalFormat piFloatFormat = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
    }

    /**
     * Flattens an oximeter sample of the C208S kind. Unlike the two SpO2 classes, pi stays a raw
     * Float, and receiveTime is copied too.
     */
    public static class DataFormatedNetC208S implements Serializable{
        public DataFormatedNetC208S(VitalData data) {
            deviceID = data.deviceID;
            deviceSN = data.deviceSN;
            deviceName = data.deviceName;
            deviceType = data.getData(DataType.DataKey.deviceType) == null ? data.deviceModel.name() : (String) data.getData(DataType.DataKey.deviceType);
            time = (Long) data.getData(DataType.DataKey.time);
            flash = data.isFlash();//=Boolean
            this.pr = (Integer) data.getData(CheckmeO2Constants.DataKeys.pr);       //Integer
            this.spo2 = (Integer) data.getData(CheckmeO2Constants.DataKeys.spo2);    //Integer
            if (data.getExtras().containsKey(DataType.DataKey.battery)) {
                battery = (Integer) data.getData(DataType.DataKey.battery);
            }
            receiveTime  = (Long) data.getData(DataType.DataKey.receiveTime);
            if (data.getExtras().containsKey(DataType.DataKey.rssi)) {
                this.rssi = (Integer) data.getData(DataType.DataKey.rssi);
            }
            if(data.getExtras().containsKey(CheckmeO2Constants.DataKeys.pi)){
                // Copied as a number; no rounding or string formatting is applied here.
                this.pi = (Float)data.getData(CheckmeO2Constants.DataKeys.pi);
            }
        }

        @SerializedName("deviceId")
        public String deviceID;
        public String deviceSN;
        public String deviceName;
        public String deviceType;
        @SerializedName("recordTime")
        public Long time;

        public Boolean flash;
        public Integer pr;
        public Integer spo2;
        public Integer battery;
        public Long  receiveTime;
        public Integer rssi;
        public Float pi;
        public static DecimalFormat piFloatFormat = new DecimalFormat("0.0", new DecimalFormatSymbols(Locale.US));
    }


    /**
     * Flattens a Bluetooth SIG glucose record: the value, unit, sample type and location, sequence
     * number, status and optional measurement context.
     */
    public static class DataFormatNetBleSigGlucoseRaw implements Serializable{

        public DataFormatNetBleSigGlucoseRaw(VitalData vitalData) {

            this.deviceID           = vitalData.deviceID;
            this.deviceSN           = vitalData.deviceSN;
            this.deviceName         = vitalData.deviceName;
            this.deviceType         = vitalData.getData(DataType.DataKey.deviceType) == null ? vitalData.deviceModel.name() : (String) vitalData.getData(DataType.DataKey.deviceType);
            this.time               = (Long) vitalData.getData(DataType.DataKey.time);
            this.flash              = vitalData.isFlash();
            this.unit               = (String)vitalData.getData(BleSigGlucoseConstants.DataKeys.unit);
            // The glucose value is copied as the stored Integer with no unit conversion; unit
            // travels beside it as a string.
            this.glucose            = (Integer)vitalData.getData(BleSigGlucoseConstants.DataKeys.glucose);
            this.bgmLocation        = (Integer)vitalData.getData(BleSigGlucoseConstants.DataKeys.bgmLocation);
            this.bgmType            = (Integer)vitalData.getData(BleSigGlucoseConstants.DataKeys.bgmType);
            this.sequenceNumber     = (Integer)vitalData.getData(BleSigGlucoseConstants.DataKeys.sequenceNumber);
            // It stays null when absent.
            this.context            = (GlucoseRecord.MeasurementContext) vitalData.getData(BleSigGlucoseConstants.DataKeys.context);
            this.status             = (Integer)vitalData.getData(BleSigGlucoseConstants.DataKeys.status);
            this.receiveTime        = (Long) vitalData.getData(DataType.DataKey.receiveTime);
            this.productType        = (String)vitalData.getData(BleSigGlucoseConstants.DataKeys.productType);
            this.battery            = (Integer) vitalData.getData(DataType.DataKey.battery);
            this.magnification      = (Integer) vitalData.getData(DataType.DataKey.magnification);
            this.manufacturer       = (String) vitalData.getData(BleSigGlucoseConstants.DataKeys.manufacturer);
        }
        @SerializedName("deviceId")
        public String deviceID;
        public String deviceSN;
        public String deviceName;
        public String deviceType;
        @SerializedName("recordTime")
        public Long time;
        public Boolean flash;
        public String unit;
        public Integer glucose;
        public Integer bgmLocation;
        public Integer bgmType;
        public Integer sequenceNumber;
        public GlucoseRecord.MeasurementContext context;
        public Integer status;
        public Long receiveTime;
        public String productType;
        public Integer battery;
        public Integer magnification;
        public String manufacturer;
    }

    /**
     * Flattens a BP5S blood-pressure reading: systolic, diastolic, heart rate, the hsd and
     * arrhythmia flags, battery and unit.
     */
    public static class DataFormatedNetBPRaw implements Serializable{

        public DataFormatedNetBPRaw(VitalData vitalData) {

            this.deviceID           = vitalData.deviceID;
            this.deviceSN           = vitalData.deviceSN;
            this.deviceName         = vitalData.deviceName;
            this.deviceType         = vitalData.getData(DataType.DataKey.deviceType) == null ? vitalData.deviceModel.name() : (String) vitalData.getData(DataType.DataKey.deviceType);
            this.time               = (Long) vitalData.getData(DataType.DataKey.time);
            this.flash              = vitalData.isFlash();
            // The key set is BP5SConstant's; the SIG class below reads the same names from
            // BleSigBPConstants instead.
            this.sys                = (Integer)vitalData.getData(BP5SConstant.DataKeys.sys);
            this.dia                = (Integer)vitalData.getData(BP5SConstant.DataKeys.dia);
            this.heartRate          = (Integer)vitalData.getData(BP5SConstant.DataKeys.heartRate);
            this.hsdValue           = (Boolean) vitalData.getData(BP5SConstant.DataKeys.hsdValue);
            this.arrhythmia         = (Boolean)vitalData.getData(BP5SConstant.DataKeys.arrhythmia);
            this.battery            = (Integer)vitalData.getData(DataType.DataKey.battery);
            this.unit               = (String) vitalData.getData(BP5SConstant.DataKeys.unit);
        }
        @SerializedName("deviceId")
        public String deviceID;
        public String deviceSN;
        public String deviceName;
        public String deviceType;
        @SerializedName("recordTime")
        public Long time;
        public Boolean flash;
        public Integer sys;
        public Integer dia;
        public Integer heartRate;
        public Boolean hsdValue;
        public Boolean arrhythmia;
        public Integer battery;
        public String unit;
    }

    /**
     * Flattens a Bluetooth SIG blood-pressure reading, the same fields as DataFormatedNetBPRaw
     * plus productType and userId.
     */
    public static class DataFormatedNetBleSigBPRaw implements Serializable{

        public DataFormatedNetBleSigBPRaw(VitalData vitalData) {

            this.deviceID           = vitalData.deviceID;
            this.deviceSN           = vitalData.deviceSN;
            this.deviceName         = vitalData.deviceName;
            this.deviceType         = vitalData.getData(DataType.DataKey.deviceType) == null ? vitalData.deviceModel.name() : (String) vitalData.getData(DataType.DataKey.deviceType);
            this.time               = (Long) vitalData.getData(DataType.DataKey.time);
            this.flash              = vitalData.isFlash();
            this.sys                = (Integer)vitalData.getData(BleSigBPConstants.DataKeys.sys);
            this.dia                = (Integer)vitalData.getData(BleSigBPConstants.DataKeys.dia);
            this.heartRate          = (Integer)vitalData.getData(BleSigBPConstants.DataKeys.heartRate);
            this.hsdValue           = (Boolean) vitalData.getData(BleSigBPConstants.DataKeys.hsdValue);
            this.arrhythmia         = (Boolean)vitalData.getData(BleSigBPConstants.DataKeys.arrhythmia);
            this.battery            = (Integer)vitalData.getData(DataType.DataKey.battery);
            this.productType        = (String) vitalData.getData(BleSigBPConstants.DataKeys.productType);
            this.unit               = (String) vitalData.getData(BleSigBPConstants.DataKeys.unit);
            // userId must be stored as an Integer here; DataFormatedFile holds userId as a String,
            // so the two shapes differ on this key.
            this.userId             = (Integer) vitalData.getData(BleSigBPConstants.DataKeys.userId);
        }
        @SerializedName("deviceId")
        public String deviceID;
        public String deviceSN;
        public String deviceName;
        public String deviceType;
        @SerializedName("recordTime")
        public Long time;
        public Boolean flash;
        public Integer sys;
        public Integer dia;
        public Integer heartRate;
        public Boolean hsdValue;
        public Boolean arrhythmia;
        public Integer battery;
        public String productType;
        public String unit;
        public Integer userId;
    }

    /**
     * Flat copy of an Event's device identity, type, flash flag and time span. It uses primitive
     * fields, so flash and the times are never null when written.
     */
    public static class DataEvent implements Serializable{
        public String deviceId;
        public String deviceName;
        public long eventId;
        public Event.EventType eventType;
        public boolean flash;
        public long startTime;
        public long endTime;
        public Event.Tag eventTag;

        public DataEvent(Event event) {
            // event.device must be non-null; its id and name are copied as they are at
            // construction time.
            deviceId = event.device.getId();
            deviceName = event.device.getName();
            eventId = event.getEventId();
            eventType = event.getEventType();
            flash = event.flash;
            // Start and end times are copied without conversion; the unit is whatever Event
            // stores.
            startTime = event.getStartTime();
            endTime = event.getEndTime();
        }
    }
}
