package com.brirotro.sdk.utils;

import java.util.Map;

/**
 * Typed reads of result maps.
 */
public class MapUtils {

    /**
     * The value under key as type; a number stored as another number type is converted. The
     * default when the key is absent or holds another type.
     */
    @SuppressWarnings("unchecked")
    public static <T> T parserMapValue(Map<String, ?> map, String key, Class<T> type, T defaultValue) {
        Object value = map == null ? null : map.get(key);
        if (type.isInstance(value)) {
            return (T) value;
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == Integer.class) return (T) Integer.valueOf(number.intValue());
            if (type == Long.class) return (T) Long.valueOf(number.longValue());
            if (type == Float.class) return (T) Float.valueOf(number.floatValue());
            if (type == Double.class) return (T) Double.valueOf(number.doubleValue());
        }
        return defaultValue;
    }

    /** As above, with null when the key is absent or holds another type. */
    public static <T> T parserMapValue(Map<String, ?> map, String key, Class<T> type) {
        return parserMapValue(map, key, type, null);
    }
}
