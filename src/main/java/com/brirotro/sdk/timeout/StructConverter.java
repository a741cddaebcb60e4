package com.brirotro.sdk.timeout;

import com.google.gson.Gson;

/**
 * Turns a settings object into the JSON text that the native protocol library takes (the form
 * ByteDecoder reads back from it).
 */
public final class StructConverter {

    private StructConverter() {
    }

    public static String convert(Object value) {
        return new Gson().toJson(value);
    }
}
