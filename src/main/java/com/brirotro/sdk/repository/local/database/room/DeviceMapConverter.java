/*
 * Room type converter that stores a Map<String, Object> as a JSON string and reads it back. It
 * uses one shared Gson that parses maps through DeviceMapDeserializer.
 */
package com.brirotro.sdk.repository.local.database.room;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.brirotro.sdk.model.common.DeviceMapDeserializer;

import java.lang.reflect.Type;
import java.util.Map;

public class DeviceMapConverter {

    private static Type mapType = new TypeToken<Map<String, Object>>() {
    }.getType();

    private static Gson gson;

    static {
        // Built once in the static initializer. The deserializer is registered only for the exact
        // Map<String, Object> type and only affects reading, so writing uses Gson's default map
        // serialization.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(mapType, new DeviceMapDeserializer());
        gson = gsonBuilder.create();
    }

    @TypeConverter
    public static String convertToDatabaseValue(Map<String, Object> entityProperty) {
        return gson.toJson(entityProperty, mapType);
    }

    @TypeConverter
    public static Map<String, Object> convertToEntityProperty(String databaseValue) {
        // A null column gives a null map instead of being handed to Gson.
        if (databaseValue == null) {
            return null;
        }
        return gson.fromJson(databaseValue, mapType);
    }

}
