/*
 * Counts occurrences per string key in a public HashMap and turns the counts into JSON with Gson.
 */
package com.brirotro.sdk.log2;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class EventCounter {
    public Map<String, Integer> counts = new HashMap<>();

    public void clear() {
        counts.clear();
    }

    /**
     * The first call for a key stores 1, and each later call adds 1. For example, two calls with
     * "a" give {"a":2}.
     */
    public void increment(String key) {
        if (counts.containsKey(key)) {
            int value = counts.get(key);
            counts.put(key, ++value);
        } else {
            counts.put(key, 1);
        }
    }

    public String toJson() {
        if (counts.size() == 0) {
            // An empty map gives the four-letter text null, not an empty JSON object.
            return "null";
        }
        Gson gson = new Gson();
        return gson.toJson(counts);
    }
}
