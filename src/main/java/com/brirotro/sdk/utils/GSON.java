package com.brirotro.sdk.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * The SDK's shared Gson instance.
 */
public class GSON {

    private static final Gson gson = new Gson();

    public static String toJson(Object value) {
        return gson.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    /** The object's JSON fields as a map. */
    public static Map<String, Object> toMap(Object value) {
        return gson.fromJson(gson.toJson(value), new TypeToken<Map<String, Object>>() {
        }.getType());
    }
}
