package com.brirotro.sdk.model.common;

import com.brirotro.sdk.common.ble.connect.BleConnectOptions;
import com.brirotro.sdk.model.DeviceInfoKey;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Reads a stored extras map back with its values' types: the sample values by their data keys,
 * the device information by its keys, and the connect options under "options".
 */
public class DeviceMapDeserializer implements JsonDeserializer<Map<String, Object>>, IDataDeserializer {

    public static final String OPTIONS = "options";

    private static final Gson PLAIN = new Gson();

    @Override
    public Map<String, Object> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        JsonObject object = json.getAsJsonObject();
        Map<String, Object> map = deserializeSampleData(object, typeOfT, context);
        for (Map.Entry<String, Object> entry
                : IDataDeserializer.deserializeMapPrimitive(object, DeviceInfoKey::getDataType).entrySet()) {
            map.putIfAbsent(entry.getKey(), entry.getValue());
        }
        if (object.has(OPTIONS) && object.get(OPTIONS).isJsonObject()) {
            // A plain Gson, so that the options' own extras keep every key.
            map.put(OPTIONS, PLAIN.fromJson(object.get(OPTIONS), BleConnectOptions.class));
        }
        return map;
    }
}
