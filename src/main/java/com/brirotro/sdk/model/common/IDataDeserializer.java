/*
 * Converts one sample held as a Gson JsonObject into an insertion-ordered map from data-key
 * strings to typed Java values. deserializeSampleData first runs deserializeMapPrimitive, which
 * copies top-level strings and booleans, plus numbers whose key has a declared class from
 * getDataType. It then walks a fixed list of known keys, each of which adds or replaces its entry
 * with a set type. The three parse helpers turn JSON arrays into int, float or Motion arrays, and
 * nested objects go through the Gson context. Put order matters: for any key, the last put decides
 * both the stored value and its type.
 */
package com.brirotro.sdk.model.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.brirotro.no.nordicsemi.android.nrftoolbox.gls.GlucoseRecord;
import com.brirotro.sdk.keys.SampleKeys;
import com.brirotro.sdk.command.checkmeo2.CheckmeO2Constants;
import com.brirotro.sdk.device.aoj.AOJConstants;
import com.brirotro.sdk.device.bp5s.BP5SConstant;
import com.brirotro.sdk.device.sig.bp.BleSigBPConstants;
import com.brirotro.sdk.device.sig.glucose.BleSigGlucoseConstants;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.utils.GSON;
import com.brirotro.sdk.vital.ete.ETEResult;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The mixed-in default methods give an implementor a full sample parser; the caller needs only to
 * pass Gson's JsonDeserializationContext, and may override getDataType to change which bare
 * numeric keys survive the first pass.
 */
public interface IDataDeserializer extends IMapParser {

    /**
     * Scans only top-level primitives: nested objects, arrays and JSON null values are skipped
     * here, and the later typed pass handles the keys it knows. For example,
     * {"hr":72,"x":[1,2],"fw":"1.0"} with hr declared as Integer yields {hr=72, fw="1.0"}, and x
     * is dropped. Because isString is tested before the numeric branch, a number written as "72"
     * is kept as the String "72".
     */
    static Map<String, Object> deserializeMapPrimitive(JsonObject jsonElement, IMapParser parser) {
        Map<String, Object> sample = new LinkedHashMap<>();
        Set<Map.Entry<String, JsonElement>> entrySet = jsonElement.entrySet();
        for (Map.Entry<String, JsonElement> entry : entrySet) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if (value.isJsonPrimitive()) {
                JsonPrimitive jsonPrimitive = (JsonPrimitive) value;
                if (jsonPrimitive.isString()) {
                    sample.put(key, jsonPrimitive.getAsString());
                } else if (jsonPrimitive.isBoolean()) {
                    sample.put(key, jsonPrimitive.getAsBoolean());
                } else {
                    // The declared class decides whether a number is kept at all. A null result
                    // means the key is unknown to the parser, so its numeric value is dropped,
                    // while strings and booleans above are kept whatever the parser says.
                    Class type = parser.getDataType(key);
                    if (type == null) {
                        continue;
                    }
                    // isAssignableFrom is true when the declared class is the boxed type itself or
                    // one of its supertypes. Checks therefore go from narrowest to widest, and a
                    // declared type of Number or Object already matches this first test, so such a
                    // key is read with getAsByte.
                    if (type.isAssignableFrom(Byte.class)) {
                        sample.put(key, jsonPrimitive.getAsByte());
                    } else if (type.isAssignableFrom(Short.class)) {
                        sample.put(key, jsonPrimitive.getAsShort());
                    } else if (type.isAssignableFrom(Integer.class)) {
                        sample.put(key, jsonPrimitive.getAsInt());
                    } else if (type.isAssignableFrom(Long.class)) {
                        sample.put(key, jsonPrimitive.getAsLong());
                    } else if (type.isAssignableFrom(Float.class)) {
                        sample.put(key, jsonPrimitive.getAsFloat());
                    } else if (type.isAssignableFrom(Double.class)) {
                        // A declared class that passes none of these tests, such as String, leaves
                        // the numeric value out of the map.
                        sample.put(key, jsonPrimitive.getAsDouble());
                    }
                }
            }
        }
        // An empty object gives an empty map, not null. The LinkedHashMap keeps the keys in the
        // order the JSON listed them.
        return sample;
    }

    /**
     * Returns null only for a null argument; otherwise it returns at least the first-pass map.
     * Each typed read below uses a Gson accessor that throws on a wrong shape, and only rr, avRR
     * and battery catch it. An array where a number is expected, or a key present with JSON null,
     * makes the whole call fail. For a JSON null, has() is true and getAsLong or getAsInt on
     * JsonNull throws.
     */
    default Map<String, Object> deserializeSampleData(JsonObject jsonObject, Type typeOfT, JsonDeserializationContext context) {
        if (jsonObject == null || jsonObject.isJsonNull()) {
            return null;
        }
        // Passing this makes getDataType, overridable by the implementor, pick the numeric types
        // of the first pass. Every typed put that follows overwrites the entry for its key.
        Map<String, Object> sample = deserializeMapPrimitive(jsonObject, this);
        // Times are always stored as Long, even when the first pass put a String for the same key,
        // because JsonPrimitive.getAsLong also parses digit strings.
        if (jsonObject.has(DataType.DataKey.time)) {
            sample.put(DataType.DataKey.time, jsonObject.get(DataType.DataKey.time).getAsLong());
        }
        if (jsonObject.has(DataType.DataKey.receiveTime)) {
            sample.put(DataType.DataKey.receiveTime, jsonObject.get(DataType.DataKey.receiveTime).getAsLong());
        }
        if (jsonObject.has(DataType.DataKey.leadOn)) {
            // For a non-boolean primitive, getAsBoolean falls back to Boolean.parseBoolean on its
            // text, so "true" gives true but a numeric 1 gives false.
            sample.put(DataType.DataKey.leadOn, jsonObject.get(DataType.DataKey.leadOn).getAsBoolean());
        }
        if (jsonObject.has(DataType.DataKey.crc)) {
            sample.put(DataType.DataKey.crc, jsonObject.get(DataType.DataKey.crc).getAsBoolean());
        }
        if (jsonObject.has(DataType.DataKey.flash)) {
            sample.put(DataType.DataKey.flash, jsonObject.get(DataType.DataKey.flash).getAsBoolean());
        }
        if (jsonObject.has(DataType.DataKey.activity)) {
            sample.put(DataType.DataKey.activity, jsonObject.get(DataType.DataKey.activity).getAsBoolean());
        }
        if (jsonObject.has(DataType.DataKey.activityState)) {
            // Integer keys read through getAsInt keep only the integer part of a fractional
            // number, so 72.9 is stored as 72, unlike rr and avRR below, which round.
            sample.put(DataType.DataKey.activityState, jsonObject.get(DataType.DataKey.activityState).getAsInt());
        }
        if (jsonObject.has(DataType.DataKey.activityScore)) {
            sample.put(DataType.DataKey.activityScore, jsonObject.get(DataType.DataKey.activityScore).getAsInt());
        }
        if (jsonObject.has(DataType.DataKey.posture)) {
            sample.put(DataType.DataKey.posture, jsonObject.get(DataType.DataKey.posture).getAsInt());
        }
        if (jsonObject.has(DataType.DataKey.magnification)) {
            sample.put(DataType.DataKey.magnification, jsonObject.get(DataType.DataKey.magnification).getAsInt());
        }
        if (jsonObject.has(DataType.DataKey.acc)) {
            // Each element goes through context.deserialize, so any Motion adapter registered on
            // the calling Gson applies. The array length equals the JSON array's size, and order
            // is kept.
            Motion[] accList = parseMotionJsonArray(jsonObject.get(DataType.DataKey.acc).getAsJsonArray(), context);
            sample.put(DataType.DataKey.acc, accList);
        }
        if (jsonObject.has(DataType.DataKey.accOffset)) {
            // The int array helper reads elements one by one, so a single non-numeric or null
            // element makes the whole call fail.
            int[] accOffsetList = parseIntJsonArray(jsonObject.get(DataType.DataKey.accOffset).getAsJsonArray(), context);
            sample.put(DataType.DataKey.accOffset, accOffsetList);
        }
        if (jsonObject.has(DataType.DataKey.ecg)) {
            int[] ecgList = parseIntJsonArray(jsonObject.get(DataType.DataKey.ecg).getAsJsonArray(), context);
            sample.put(DataType.DataKey.ecg, ecgList);
        }
        if (jsonObject.has(DataType.DataKey.denoiseEcg)) {
            int[] denoiseEcg = parseIntJsonArray(jsonObject.get(DataType.DataKey.denoiseEcg).getAsJsonArray(), context);
            sample.put(DataType.DataKey.denoiseEcg, denoiseEcg);
        }
        if (jsonObject.has(DataType.DataKey.ecgInMillivolt)) {
            // The millivolt waveforms become float[] rather than int[]; each element is read with
            // getAsFloat.
            float[] ecgMvList = parseFloatJsonArray(jsonObject.get(DataType.DataKey.ecgInMillivolt).getAsJsonArray(), context);
            sample.put(DataType.DataKey.ecgInMillivolt, ecgMvList);
        }
        if (jsonObject.has(DataType.DataKey.smoothEcgInMillivolt)) {
            float[] smoothEcgMvList = parseFloatJsonArray(jsonObject.get(DataType.DataKey.smoothEcgInMillivolt).getAsJsonArray(), context);
            sample.put(DataType.DataKey.smoothEcgInMillivolt, smoothEcgMvList);
        }
        if (jsonObject.has(DataType.DataKey.rri)) {
            int[] rriList = parseIntJsonArray(jsonObject.get(DataType.DataKey.rri).getAsJsonArray(), context);
            sample.put(DataType.DataKey.rri, rriList);
        }
        if (jsonObject.has(DataType.DataKey.rwl)) {
            int[] rwlList = parseIntJsonArray(jsonObject.get(DataType.DataKey.rwl).getAsJsonArray(), context);
            sample.put(DataType.DataKey.rwl, rwlList);
        }
        if (jsonObject.has(DataType.DataKey.hr)) {
            Integer hr = jsonObject.get(DataType.DataKey.hr).getAsInt();
            sample.put(DataType.DataKey.hr, hr);
        }
        if (jsonObject.has(DataType.DataKey.rmssd)) {
            Integer rmssd = jsonObject.get(DataType.DataKey.rmssd).getAsInt();
            sample.put(DataType.DataKey.rmssd, rmssd);
        }
        if (jsonObject.has(DataType.DataKey.rssi)) {
            // This is read again further down, with the same value and type, so the second put
            // leaves the entry unchanged.
            sample.put(DataType.DataKey.rssi, jsonObject.get(DataType.DataKey.rssi).getAsInt());
        }
        if (jsonObject.has(DataType.DataKey.accTemperature)) {
            Float temperature = jsonObject.get(DataType.DataKey.accTemperature).getAsFloat();
            sample.put(DataType.DataKey.accTemperature, temperature);
        }
        if (jsonObject.has(DataType.DataKey.rawSkinTemperature)) {
            Float temperature = jsonObject.get(DataType.DataKey.rawSkinTemperature).getAsFloat();
            sample.put(DataType.DataKey.rawSkinTemperature, temperature);
        }
        if (jsonObject.has(DataType.DataKey.displayBodyTemperature)) {
            Float temperature = jsonObject.get(DataType.DataKey.displayBodyTemperature).getAsFloat();
            sample.put(DataType.DataKey.displayBodyTemperature, temperature);
        }
        if (jsonObject.has(DataType.DataKey.chipTemperature)) {
            Float temperature = jsonObject.get(DataType.DataKey.chipTemperature).getAsFloat();
            sample.put(DataType.DataKey.chipTemperature, temperature);
        }
        if (jsonObject.has(DataType.DataKey.accActivity)) {
            Integer accActivity = jsonObject.get(DataType.DataKey.accActivity).getAsInt();
            sample.put(DataType.DataKey.accActivity, accActivity);
        }
        if (jsonObject.has(DataType.DataKey.accStepOffset)) {
            Integer accStepOffset = jsonObject.get(DataType.DataKey.accStepOffset).getAsInt();
            sample.put(DataType.DataKey.accStepOffset, accStepOffset);
        }
        if (jsonObject.has(DataType.DataKey.accStepTotal)) {
            Integer accStepTotal = jsonObject.get(DataType.DataKey.accStepTotal).getAsInt();
            sample.put(DataType.DataKey.accStepTotal, accStepTotal);
        }
        // Stored as its text. A numeric bp value therefore also becomes a String, such as 120
        // giving "120".
        if (jsonObject.has(DataType.DataKey.bp)) {
            String bp = jsonObject.get(DataType.DataKey.bp).getAsString();
            sample.put(DataType.DataKey.bp, bp);
        }
        if (jsonObject.has(DataType.DataKey.rr)) {
            // intValueExact throws for a value with a fraction, such as 12.6 or "12.6".
            // The fallback then parses it as a float and rounds it, giving 13. Math.round(float)
            // returns int, so both paths store an Integer. A value that is not a number at all
            // also fails in the fallback, and that exception is not caught.
            Integer rr = null;
            try {
                rr = jsonObject.get(DataType.DataKey.rr).getAsBigDecimal().intValueExact();
                sample.put(DataType.DataKey.rr, rr);
            } catch (Exception e) {
                float value = jsonObject.get(DataType.DataKey.rr).getAsFloat();
                sample.put(DataType.DataKey.rr, Math.round(value));
            }
        }
        // Follows the same exact-or-rounded rule as rr: 15 stays 15, and 14.5 becomes 15, since
        // Math.round on a float rounds halves upward.
        if (jsonObject.has(DataType.DataKey.avRR)) {
            Integer avRR = null;
            try {
                avRR = jsonObject.get(DataType.DataKey.avRR).getAsBigDecimal().intValueExact();
                sample.put(DataType.DataKey.avRR, avRR);
            } catch (Exception e) {
                float value = jsonObject.get(DataType.DataKey.avRR).getAsFloat();
                sample.put(DataType.DataKey.avRR, Math.round(value));
            }
        }
        if (jsonObject.has(DataType.DataKey.temperature)) {
            Float temperature = jsonObject.get(DataType.DataKey.temperature).getAsFloat();
            sample.put(DataType.DataKey.temperature, temperature);
        }
        if (jsonObject.has(DataType.DataKey.EEAlgo)) {
            // The nested object is handed to the context, so ETEResult is built by whatever
            // adapter or reflection the calling Gson uses. A non-object value makes
            // getAsJsonObject throw.
            JsonObject etePatch = jsonObject.get(DataType.DataKey.EEAlgo).getAsJsonObject();
            ETEResult result = context.deserialize(etePatch, ETEResult.class);
            sample.put(DataType.DataKey.EEAlgo, result);
        }
        if (jsonObject.has(DataType.DataKey.accAccuracy)) {
            sample.put(DataType.DataKey.accAccuracy, jsonObject.get(DataType.DataKey.accAccuracy).getAsInt());
        }
        if (jsonObject.has(DataType.DataKey.accFrequency)) {
            sample.put(DataType.DataKey.accFrequency, jsonObject.get(DataType.DataKey.accFrequency).getAsInt());
        }
        if (jsonObject.has(DataType.DataKey.ecgFrequency)) {
            sample.put(DataType.DataKey.ecgFrequency, jsonObject.get(DataType.DataKey.ecgFrequency).getAsInt());
        }
        if (jsonObject.has(DataType.DataKey.protocol)) {
            sample.put(DataType.DataKey.protocol, jsonObject.get(DataType.DataKey.protocol).getAsString());
        }
        if (jsonObject.has(DataType.DataKey.hwVer)) {
            sample.put(DataType.DataKey.hwVer, jsonObject.get(DataType.DataKey.hwVer).getAsString());
        }
        if (jsonObject.has(DataType.DataKey.fwVer)) {
            sample.put(DataType.DataKey.fwVer, jsonObject.get(DataType.DataKey.fwVer).getAsString());
        }
        if (jsonObject.has(DataType.DataKey.snr)) {
            // snr is the one measurement here kept as Double. Other fractional values in this
            // method are stored as Float.
            sample.put(DataType.DataKey.snr, jsonObject.get(DataType.DataKey.snr).getAsDouble());
        }
        if (jsonObject.has(DataType.DataKey.noise)) {
            sample.put(DataType.DataKey.noise, jsonObject.get(DataType.DataKey.noise).getAsInt());
        }
        if (jsonObject.has(DataType.DataKey.battery)) {
            // getAsInt already parses a digit string such as "85", so the fallback adds no new
            // case for plain strings. When both reads fail, the exception is swallowed and the
            // entry keeps its first-pass value. A battery of "85.0" stays the String "85.0", and a
            // JSON null leaves no battery entry.
            try {
                sample.put(DataType.DataKey.battery, jsonObject.get(DataType.DataKey.battery).getAsInt());
            } catch (Exception e) {
                try {
                    int bat = Integer.parseInt(jsonObject.get(DataType.DataKey.battery).getAsString());
                    sample.put(DataType.DataKey.battery, bat);
                } catch (Exception ignore) {
                }
            }
        }
        if (jsonObject.has(DataType.DataKey.timeZone)) {
            sample.put(DataType.DataKey.timeZone, jsonObject.get(DataType.DataKey.timeZone).getAsInt());
        }
        if (jsonObject.has(DataType.DataKey.deviceInfo)) {
            sample.put(DataType.DataKey.deviceInfo, jsonObject.get(DataType.DataKey.deviceInfo).getAsString());
        }

        // Device-specific keys share the same map as the generic keys. If two constant classes
        // hold the same string, the later put decides the stored type.
        if (jsonObject.has(CheckmeO2Constants.DataKeys.pi)) {
            sample.put(CheckmeO2Constants.DataKeys.pi, jsonObject.get(CheckmeO2Constants.DataKeys.pi).getAsFloat());
        }
        if (jsonObject.has(CheckmeO2Constants.DataKeys.spo2)) {
            sample.put(CheckmeO2Constants.DataKeys.spo2, jsonObject.get(CheckmeO2Constants.DataKeys.spo2).getAsInt());
        }
        if (jsonObject.has(CheckmeO2Constants.DataKeys.pr)) {
            sample.put(CheckmeO2Constants.DataKeys.pr, jsonObject.get(CheckmeO2Constants.DataKeys.pr).getAsInt());
        }
        if (jsonObject.has(CheckmeO2Constants.DataKeys.steps)) {
            sample.put(CheckmeO2Constants.DataKeys.steps, jsonObject.get(CheckmeO2Constants.DataKeys.steps).getAsInt());
        }
        if (jsonObject.has(CheckmeO2Constants.DataKeys.chargerStatus)) {
            sample.put(CheckmeO2Constants.DataKeys.chargerStatus, jsonObject.get(CheckmeO2Constants.DataKeys.chargerStatus).getAsInt());
        }
        if (jsonObject.has(CheckmeO2Constants.DataKeys.accVectorSum)) {
            sample.put(CheckmeO2Constants.DataKeys.accVectorSum, jsonObject.get(CheckmeO2Constants.DataKeys.accVectorSum).getAsInt());
        }
        if (jsonObject.has(CheckmeO2Constants.DataKeys.leadOnCheckMe)) {
            // This lead-on flag is stored as an int, while DataType.DataKey.leadOn above is stored
            // as a Boolean.
            sample.put(CheckmeO2Constants.DataKeys.leadOnCheckMe, jsonObject.get(CheckmeO2Constants.DataKeys.leadOnCheckMe).getAsInt());
        }
        if (jsonObject.has(CheckmeO2Constants.DataKeys.waveform)) {
            int[] waveform = parseIntJsonArray(jsonObject.get(CheckmeO2Constants.DataKeys.waveform).getAsJsonArray(), context);
            sample.put(CheckmeO2Constants.DataKeys.waveform, waveform);
        }
        if (jsonObject.has(SampleKeys.ExtraDataKeys.firstTextKey)) {
            // The free-text keys are stored with getAsString, so a numeric value is kept as its
            // text.
            sample.put(SampleKeys.ExtraDataKeys.firstTextKey, jsonObject.get(SampleKeys.ExtraDataKeys.firstTextKey).getAsString());
        }
        if (jsonObject.has(DataType.DataKey.rssi)) {
            sample.put(DataType.DataKey.rssi, jsonObject.get(DataType.DataKey.rssi).getAsInt());
        }
        if (jsonObject.has(SampleKeys.ExtraDataKeys.secondTextKey)) {
            sample.put(SampleKeys.ExtraDataKeys.secondTextKey, jsonObject.get(SampleKeys.ExtraDataKeys.secondTextKey).getAsString());
        }
        if (jsonObject.has(SampleKeys.ExtraDataKeys.thirdTextKey)) {
            sample.put(SampleKeys.ExtraDataKeys.thirdTextKey, jsonObject.get(SampleKeys.ExtraDataKeys.thirdTextKey).getAsString());
        }
        if (jsonObject.has(SampleKeys.ExtraDataKeys.intKey)) {
            sample.put(SampleKeys.ExtraDataKeys.intKey, jsonObject.get(SampleKeys.ExtraDataKeys.intKey).getAsInt());
        }

        // Systolic, diastolic and heart-rate values become Integer; getAsInt truncates any
        // fraction.
        if (jsonObject.has(BP5SConstant.DataKeys.sys)) {
            sample.put(BP5SConstant.DataKeys.sys, jsonObject.get(BP5SConstant.DataKeys.sys).getAsInt());
        }
        if (jsonObject.has(BP5SConstant.DataKeys.dia)) {
            sample.put(BP5SConstant.DataKeys.dia, jsonObject.get(BP5SConstant.DataKeys.dia).getAsInt());
        }
        if (jsonObject.has(BP5SConstant.DataKeys.arrhythmia)) {
            // The arrhythmia and hsd flags follow the same getAsBoolean rule as leadOn: only true
            // or the text "true" gives true.
            sample.put(BP5SConstant.DataKeys.arrhythmia, jsonObject.get(BP5SConstant.DataKeys.arrhythmia).getAsBoolean());
        }
        if (jsonObject.has(BP5SConstant.DataKeys.heartRate)) {
            sample.put(BP5SConstant.DataKeys.heartRate, jsonObject.get(BP5SConstant.DataKeys.heartRate).getAsInt());
        }
        if (jsonObject.has(BP5SConstant.DataKeys.hsdValue)) {
            sample.put(BP5SConstant.DataKeys.hsdValue, jsonObject.get(BP5SConstant.DataKeys.hsdValue).getAsBoolean());
        }
        if (jsonObject.has(BleSigGlucoseConstants.DataKeys.unit)) {
            sample.put(BleSigGlucoseConstants.DataKeys.unit, jsonObject.get(BleSigGlucoseConstants.DataKeys.unit).getAsString());
        }
        if (jsonObject.has(DataType.DataKey.deviceType)) {
            sample.put(DataType.DataKey.deviceType, jsonObject.get(DataType.DataKey.deviceType).getAsString());
        }
        if (jsonObject.has(BleSigGlucoseConstants.DataKeys.glucose)) {
            // The glucose reading is stored as an Integer, so a fractional reading keeps only its
            // integer part; the unit key above is kept as text beside it.
            sample.put(BleSigGlucoseConstants.DataKeys.glucose, jsonObject.get(BleSigGlucoseConstants.DataKeys.glucose).getAsInt());
        }
        if (jsonObject.has(BleSigGlucoseConstants.DataKeys.bgmLocation)) {
            sample.put(BleSigGlucoseConstants.DataKeys.bgmLocation, jsonObject.get(BleSigGlucoseConstants.DataKeys.bgmLocation).getAsInt());
        }
        if (jsonObject.has(BleSigGlucoseConstants.DataKeys.bgmType)) {
            sample.put(BleSigGlucoseConstants.DataKeys.bgmType, jsonObject.get(BleSigGlucoseConstants.DataKeys.bgmType).getAsInt());
        }
        if (jsonObject.has(BleSigGlucoseConstants.DataKeys.sequenceNumber)) {
            sample.put(BleSigGlucoseConstants.DataKeys.sequenceNumber, jsonObject.get(BleSigGlucoseConstants.DataKeys.sequenceNumber).getAsInt());
        }
        // The context subtree is turned back into JSON text and parsed by the GSON utility, not by
        // the passed context, so adapters registered only on the calling Gson do not apply here.
        if (jsonObject.has(BleSigGlucoseConstants.DataKeys.context)) {
            // Stored as the MeasurementContext that DataType declares for this key, as a freshly
            // measured record stores it.
            sample.put(BleSigGlucoseConstants.DataKeys.context, GSON.fromJson(jsonObject.get(BleSigGlucoseConstants.DataKeys.context).toString(), GlucoseRecord.MeasurementContext.class));
        }
        if (jsonObject.has(BleSigGlucoseConstants.DataKeys.status)) {
            sample.put(BleSigGlucoseConstants.DataKeys.status, jsonObject.get(BleSigGlucoseConstants.DataKeys.status).getAsInt());
        }
        if (jsonObject.has(BleSigGlucoseConstants.DataKeys.productType)) {
            sample.put(BleSigGlucoseConstants.DataKeys.productType, jsonObject.get(BleSigGlucoseConstants.DataKeys.productType).getAsString());
        }
        if (jsonObject.has(BleSigGlucoseConstants.DataKeys.manufacturer)) {
            sample.put(BleSigGlucoseConstants.DataKeys.manufacturer, jsonObject.get(BleSigGlucoseConstants.DataKeys.manufacturer).getAsString());
        }
        // Begin BloodPressure
        if (jsonObject.has(BleSigBPConstants.DataKeys.productType)) {
            // This productType constant belongs to the blood-pressure group; if it holds the same
            // string as the glucose productType above, both puts write the same entry with the
            // same String value.
            sample.put(BleSigBPConstants.DataKeys.productType, jsonObject.get(BleSigBPConstants.DataKeys.productType).getAsString());
        }
        if (jsonObject.has(BleSigBPConstants.DataKeys.userId)) {
            sample.put(BleSigBPConstants.DataKeys.userId, jsonObject.get(BleSigBPConstants.DataKeys.userId).getAsInt());
        }
        // End BloodPressure
        // Begin Oxygen
        if (jsonObject.has(AOJConstants.DataKeys.measureIndex)) {
            // Oximeter settings and thresholds are all stored as Integer with getAsInt, and none
            // of these reads catches a failure.
            sample.put(AOJConstants.DataKeys.measureIndex, jsonObject.get(AOJConstants.DataKeys.measureIndex).getAsInt());
        }
        if (jsonObject.has(AOJConstants.DataKeys.measureMode)) {
            sample.put(AOJConstants.DataKeys.measureMode, jsonObject.get(AOJConstants.DataKeys.measureMode).getAsInt());
        }
        if (jsonObject.has(AOJConstants.DataKeys.HRLowThr)) {
            sample.put(AOJConstants.DataKeys.HRLowThr, jsonObject.get(AOJConstants.DataKeys.HRLowThr).getAsInt());
        }
        if (jsonObject.has(AOJConstants.DataKeys.HRHighThr)) {
            sample.put(AOJConstants.DataKeys.HRHighThr, jsonObject.get(AOJConstants.DataKeys.HRHighThr).getAsInt());
        }
        if (jsonObject.has(AOJConstants.DataKeys.CurOxiThr)) {
            sample.put(AOJConstants.DataKeys.CurOxiThr, jsonObject.get(AOJConstants.DataKeys.CurOxiThr).getAsInt());
        }
        // End Oxygen
        return sample;
    }

    /**
     * deserializeMapPrimitive reaches this through the this reference, so an override changes
     * which bare numeric keys the first pass keeps and the type each one gets; the typed list in
     * deserializeSampleData does not consult it.
     */
    @Override
    default Class getDataType(String key) {
        return DataType.getDataType(key);
    }

    /**
     * Allocates exactly size() slots and fills them in order; an empty JSON array gives an empty
     * float[]. A string element such as "1.5" is parsed, while a null or object element throws.
     */
    default float[] parseFloatJsonArray(JsonArray jsonArray, JsonDeserializationContext context) {
        int len = jsonArray.size();
        float[] array = new float[len];
        for (int i = 0; i < len; i++) {
            array[i] = jsonArray.get(i).getAsFloat();
        }
        return array;
    }

    /**
     * Like the float helper, each element is converted with getAsInt, so 1.7 is stored as 1 and a
     * string element "3" as 3.
     */
    default int[] parseIntJsonArray(JsonArray jsonArray, JsonDeserializationContext context) {
        int len = jsonArray.size();
        int[] array = new int[len];
        for (int i = 0; i < len; i++) {
            array[i] = jsonArray.get(i).getAsInt();
        }
        return array;
    }

    /**
     * Unlike the two primitive helpers, this one uses the context, so each Motion is built by the
     * calling Gson's rules; the result has one slot per JSON element, in order.
     */
    default Motion[] parseMotionJsonArray(JsonArray jsonArray, JsonDeserializationContext context) {
        int len = jsonArray.size();
        Motion[] array = new Motion[len];
        for (int i = 0; i < len; i++) {
            array[i] = context.deserialize(jsonArray.get(i), Motion.class);
        }
        return array;
    }
}
