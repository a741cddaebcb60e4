package com.brirotro.sdk.logmodel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the cloud log service client: one log item, its keys and values in the order they
 * were put.
 */
public class LogItem {
    public final Map<String, String> content = new LinkedHashMap<>();

    public void putContent(String key, String value) {
        content.put(key, value);
    }
}
