/*
 * Holds one measured value with a fixed name, unit and source, plus editable metadata: value type,
 * timestamp, reliability, and the dirty and valid flags. A new instance is stamped with the
 * current time and reliability -1, with both flags false. RoomStorage stores getValueText and all
 * the metadata except the two flags, and it rebuilds instances whose value is that stored text.
 */
package com.dorsaza.app.digistatgateway.wearable.core.parameter;

import com.brirotro.sdk.parameter.ParamUnit;
import com.brirotro.sdk.util5.TimeUtils2;

import org.jetbrains.annotations.NotNull;

public class Parameter {

    @NotNull
    public final ParamName name;

    @NotNull
    public final Object value;

    @NotNull
    public final ParamUnit unit;

    @NotNull
    public final String source;

    /**
     * Stays "NM" until setValueType is called; RoomStorage persists it with each row.
     */
    @NotNull
    public String valueType = "NM";

    public long timestamp;

    public int reliability;

    public boolean dirty;

    public boolean valid;

    public Parameter(@NotNull ParamName name, @NotNull Object value, @NotNull ParamUnit unit, @NotNull String source) {
        this.name = name;
        this.value = value;
        this.unit = unit;
        this.source = source;
        // Creation time in milliseconds; code that rebuilds a stored parameter overwrites it with
        // setTimestamp.
        this.timestamp = TimeUtils2.Companion.getNowMillis();
        // Starts at -1 until setReliability is called.
        this.reliability = -1;
    }

    @NotNull
    public final ParamName getName() {
        return this.name;
    }

    @NotNull
    public final Object getValue() {
        return this.value;
    }

    @NotNull
    public final ParamUnit getUnit() {
        return this.unit;
    }

    @NotNull
    public final String getSource() {
        return this.source;
    }

    @NotNull
    public String getValueType() {
        return this.valueType;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final int getReliability() {
        return this.reliability;
    }

    public final boolean isDirty() {
        return this.dirty;
    }

    public final boolean isValid() {
        return this.valid;
    }

    public final void setReliability(int reliability) {
        this.reliability = reliability;
    }

    public void setValueType(@NotNull String valueType) {
        this.valueType = valueType;
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public final void setValid(boolean valid) {
        this.valid = valid;
    }

    public final void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The method is not final, so subclasses may report false; in this class every parameter
     * counts as supported.
     */
    public boolean isSupported() {
        return true;
    }

    @NotNull
    public String getValueText() {
        return this.value.toString();
    }
}
