package com.brirotro.sdk.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Reflection and comparison helpers for the data models.
 */
public class ObjectUtils {

    /** The names of the public static fields of a key holder, its inherited keys included. */
    public static List<String> getFieldsNameList(Class<?> cls) {
        List<String> names = new ArrayList<>();
        for (Field field : cls.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !names.contains(field.getName())) {
                names.add(field.getName());
            }
        }
        return names;
    }

    /** Whether two maps hold the same keys with equal values, arrays compared by content. */
    public static boolean mapDeepEquals(Map<String, Object> first, Map<String, Object> second) {
        if (first == null || second == null) {
            return first == second;
        }
        if (!first.keySet().equals(second.keySet())) {
            return false;
        }
        for (Map.Entry<String, Object> entry : first.entrySet()) {
            if (!Objects.deepEquals(entry.getValue(), second.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
