package com.brirotro.sdk.fields;

import java.io.Serializable;

/** One field that a protocol decoded: its key and value. */
public class ProtocolValue implements Serializable {

    public final String key;
    public final Object value;

    public ProtocolValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
