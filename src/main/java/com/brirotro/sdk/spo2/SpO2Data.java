/*
 * Parses a live oximeter reading from its first three unsigned bytes: pulse rate, SpO2 value and
 * perfusion index. The raw bytes are kept in the inherited data field.
 */
package com.brirotro.sdk.spo2;

import com.brirotro.sdk.bluetooth3.BaseRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SpO2Data extends BaseRecord {
    public int value;
    public int pulseRate;
    public float pi;

    public SpO2Data(byte[] value) {
        this.data = value;
        ByteBuffer bb = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        // Pulse rate comes before the SpO2 value in the payload, which is the reverse of the field
        // order. The payload needs at least three bytes.
        pulseRate = unsignedByte(bb.get());
        this.value = unsignedByte(bb.get());
        // The perfusion index arrives in tenths. A byte of 25 gives 2.5, held as a float, so it
        // may show as 2.5000002.
        this.pi = (float) (unsignedByte(bb.get()) * 0.1);
    }

    @Override
    public String toString() {
        return "AHSpO2{" +
                ", value=" + value +
                ", pulseRate=" + pulseRate +
                ", pi=" + pi +
                '}';
    }

    public float getPi() {
        return pi;
    }

    public void setPi(float pi) {
        this.pi = pi;
    }

    public int getPulseRate() {
        return pulseRate;
    }

    public void setPulseRate(int pulseRate) {
        this.pulseRate = pulseRate;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
