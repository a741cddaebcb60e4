package com.brirotro.sdk.entity;

import android.util.Pair;

/**
 * One option of a measurement start: a key (101 record the raw data, 102 replay a raw-data file)
 * and its value.
 */
public class DeviceOption extends Pair<Integer, Object> {

    public DeviceOption(Integer key, Object value) {
        super(key, value);
    }
}
