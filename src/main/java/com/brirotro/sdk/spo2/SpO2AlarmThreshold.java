/*
 * Holds four alarm limits: max and min SpO2, then max and min pulse rate. The values come either
 * from a 4-byte device record or from the setters. SpO2AlarmSetting writes them back to the device
 * in the same order.
 */
package com.brirotro.sdk.spo2;

import com.brirotro.sdk.bluetooth3.BaseRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SpO2AlarmThreshold extends BaseRecord {
    public int maxSpo2;
    public int minSpo2;
    public int maxPulseRate;
    public int minPulseRate;

    public SpO2AlarmThreshold(byte[] value) {
        // The byte order has no effect here, since only single bytes are read. The input must have
        // at least four bytes, or a get call throws BufferUnderflowException.
        ByteBuffer bb = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN);
        // Each limit is read as an unsigned value, so 0xC8 gives 200 rather than -56.
        maxSpo2 = unsignedByte(bb.get());
        minSpo2 = unsignedByte(bb.get());
        maxPulseRate = unsignedByte(bb.get());
        minPulseRate = unsignedByte(bb.get());
    }

    /**
     * Leaves every limit at 0; set all four before handing this object to SpO2AlarmSetting.
     */
    public SpO2AlarmThreshold() {

    }

    @Override
    public String toString() {
        return "AHSpO2Alarm{" +
                ", maxSpo2=" + maxSpo2 +
                ", minSpo2=" + minSpo2 +
                ", maxPulseRate=" + maxPulseRate +
                ", minPulseRate=" + minPulseRate +
                '}';
    }

    public int getMaxPulseRate() {
        return maxPulseRate;
    }

    public void setMaxPulseRate(int maxPulseRate) {
        this.maxPulseRate = maxPulseRate;
    }

    public int getMaxSpo2() {
        return maxSpo2;
    }

    public void setMaxSpo2(int maxSpo2) {
        this.maxSpo2 = maxSpo2;
    }

    public int getMinPulseRate() {
        return minPulseRate;
    }

    public void setMinPulseRate(int minPulseRate) {
        this.minPulseRate = minPulseRate;
    }

    public int getMinSpo2() {
        return minSpo2;
    }

    public void setMinSpo2(int minSpo2) {
        this.minSpo2 = minSpo2;
    }
}
