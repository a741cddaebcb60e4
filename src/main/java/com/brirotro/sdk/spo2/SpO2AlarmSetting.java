/*
 * Builds the body for the alarm command 0x80. With option 1 and a threshold object, it writes four
 * SpO2 and pulse-rate limits. With the no-argument constructor, option is 0 and no threshold is
 * set, so it sends a single query byte.
 */
package com.brirotro.sdk.spo2;

import com.brirotro.sdk.bluetooth3.DeviceSyncSetting;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class SpO2AlarmSetting extends DeviceSyncSetting {
    public int option;
    public SpO2AlarmThreshold alarm;

    public SpO2AlarmSetting(SpO2AlarmThreshold alarm) {
        this.option = 1;
        this.alarm = alarm;
    }

    public SpO2AlarmSetting() {
        this.option = 0;
    }

    @Override
    public int getCmd() {
        // getCmd also stores 0x80 into the inherited cmd field, so that field holds 0x80 only once
        // this method has run.
        this.cmd = 0x80;
        return cmd;
    }

    @Override
    public byte[] getBytes() {
        // Any non-zero option together with a non-null threshold takes the write path below;
        // everything else sends the lone 0x01.
        if (option == 0 || this.alarm == null) {
            return new byte[]{(byte) 0x01};
        }
        // Writes 0x02 and then the limits in this order: max SpO2, min SpO2, max pulse, min pulse.
        // Each int keeps only its low 8 bits, so 256 is sent as 0. The 20-byte buffer is cut down
        // to the 5 bytes actually written.
        ByteBuffer bb = ByteBuffer.allocate(20);
        bb.put((byte) 0x02);
        bb.put((byte) this.alarm.getMaxSpo2());
        bb.put((byte) this.alarm.getMinSpo2());
        bb.put((byte) this.alarm.getMaxPulseRate());
        bb.put((byte) this.alarm.getMinPulseRate());
        return Arrays.copyOf(bb.array(), bb.position());
    }

    @Override
    public String toString() {
        return "AHSpO2AlarmSetting{" +
                "option=" + option +
                ", alarm=" + alarm +
                '}';
    }

    public SpO2AlarmThreshold getAlarm() {
        return alarm;
    }

    public void setAlarm(SpO2AlarmThreshold alarm) {
        this.alarm = alarm;
    }

    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }
}
