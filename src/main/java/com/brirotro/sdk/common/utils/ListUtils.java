/*
 * Each overload returns true for null or for no elements, so a caller needs no separate null check
 * before iterating.
 */
package com.brirotro.sdk.common.utils;

import java.util.Collection;

/**
 * Null-safe tests of collections and arrays.
 */
public class ListUtils {
    public static boolean isEmpty(Collection<?> list) {
        return list == null || list.isEmpty();
    }

    public static <T> boolean isEmpty(T[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(int[] array) {
        return array == null || array.length == 0;
    }
}
