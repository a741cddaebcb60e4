/*
 * Gson deserializer that rebuilds a SampleData from a JSON object, accepting both the stored field
 * names and the alternate names that IVitalData.format writes. Each identity field is read only
 * when present; deviceID falls back to deviceId, and deviceModel falls back to deviceType. The
 * extras object is passed to deserializeSampleData from IDataDeserializer with the same type and
 * context.
 */
package com.brirotro.sdk.model.common;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.brirotro.sdk.model.DeviceModel;
import com.brirotro.sdk.model.SampleData;

import java.lang.reflect.Type;

public class SampleDataDeserializer implements JsonDeserializer<SampleData>, IDataDeserializer {
    @Override
    public SampleData deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        // Gson's getAsJsonObject throws for non-object input, so only JSON objects reach the field
        // reads below.
        JsonObject jsonObject = json.getAsJsonObject();
        if (jsonObject == null || jsonObject.isJsonNull()) {
            return null;
        }

        SampleData sampleData = new SampleData();

        if (jsonObject.has("id")) {
            sampleData.id = jsonObject.get("id").getAsLong();
        }
        if (jsonObject.has("deviceID")) {
            sampleData.deviceID = jsonObject.get("deviceID").getAsString();
        } else if (jsonObject.has("deviceId")) {
            sampleData.deviceID = jsonObject.get("deviceId").getAsString();
        }
        if (jsonObject.has("deviceSN")) {
            sampleData.deviceSN = jsonObject.get("deviceSN").getAsString();
        }
        if (jsonObject.has("deviceName")) {
            sampleData.deviceName = jsonObject.get("deviceName").getAsString();
        }
        if (jsonObject.has("deviceModel")) {
            sampleData.deviceModel = context.deserialize(jsonObject.get("deviceModel"), DeviceModel.class);
        } else if (jsonObject.has("deviceType")) {
            sampleData.deviceModel = context.deserialize(jsonObject.get("deviceType"), DeviceModel.class);
        }
        // Prefers time, then recordTime, then -1; for example {"recordTime":5} gives 5, and a
        // record with neither gives -1.
        long time = jsonObject.has("time") ? jsonObject.get("time").getAsLong() : (jsonObject.has("recordTime") ? jsonObject.get("recordTime").getAsLong() : -1);
        sampleData.setTime(time);
        // Extras are read only when present as a JSON object; otherwise the field keeps whatever
        // value SampleData's constructor gave it.
        if (jsonObject.has("extras") && jsonObject.get("extras").isJsonObject()) {
            sampleData.extras = deserializeSampleData(jsonObject.get("extras").getAsJsonObject(), typeOfT, context);
        }
        return sampleData;
    }
}
