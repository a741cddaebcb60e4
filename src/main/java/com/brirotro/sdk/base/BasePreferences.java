/*
 * Wraps one private-mode SharedPreferences file for string reads and writes. initPreferences must
 * run first, or putString and getString throw NullPointerException on the unset field.
 */
package com.brirotro.sdk.base;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named SharedPreferences file with string values, for the SDK's small stores.
 */
public class BasePreferences {

    private SharedPreferences preferences;

    public void initPreferences(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public void putString(String key, String value) {
        // apply() saves in the background, and getString sees the new value at once.
        preferences.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }
}
