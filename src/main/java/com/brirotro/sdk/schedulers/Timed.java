/*
 * Immutable holder pairing a value with a time and its TimeUnit. equals and hashCode combine all
 * three fields, and timeIn converts the stored time into another unit.
 */
package com.brirotro.sdk.schedulers;

import com.brirotro.sdk.util3.ObjectUtils2;

import io.reactivex.annotations.NonNull;

import java.util.concurrent.TimeUnit;

public final class Timed<T> {
    @NonNull
    public final T value;
    public final long time;
    @NonNull
    public final TimeUnit unit;

    public Timed(@NonNull T value, long time, @NonNull TimeUnit unit) {
        this.value = value;
        this.time = time;
        // Only the unit is checked here, so a null value passes the constructor.
        this.unit = ObjectUtils2.requireNonNull(unit, "unit is null");
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof Timed == false) return false;

        // The cast is raw, so the type argument is not compared; only the value, time and unit
        // count.
        Timed timed = (Timed)other;
        return ObjectUtils2.equal(this.value, timed.value) && this.time == timed.time && ObjectUtils2.equal(this.unit, timed.unit);
    }

    @Override
    public int hashCode() {
        int result = this.value != null ? this.value.hashCode() : 0;
        // The time is folded into the hash with a shift of 31 bits, and a null value contributes
        // 0.
        result = result * 31 + (int)(this.time ^ this.time >>> 31);
        result = result * 31 + this.unit.hashCode();
        return result;
    }

    @Override
    @NonNull
    public String toString() {
        return "Timed[" +
                "time=" + this.time +
                ", unit=" + this.unit +
                ", value=" + this.value +
                "]";
    }

    public final long getTime() {
        return this.time;
    }

    public final long timeIn(@NonNull TimeUnit unit) {
        // TimeUnit.convert truncates, so 1500 milliseconds read in seconds give 1. Overflowing
        // results saturate at Long.MAX_VALUE or Long.MIN_VALUE.
        return unit.convert(this.time, this.unit);
    }

    @NonNull
    public final TimeUnit getUnit() {
        return this.unit;
    }

    @NonNull
    public final T getValue() {
        return this.value;
    }
}
