/*
 * Parses a thermometer status reply: a mode code, a battery byte that is a coded level rather than
 * a percent, and a firmware version byte shown as three digits.
 */
package com.brirotro.sdk.temp;

import com.brirotro.sdk.bluetooth3.BaseRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TempStatus extends BaseRecord {
    public TempMode mode;
    public int battery;
    public String version;

    public TempStatus(byte[] value) {
        this.data = value;
        // Null or empty input leaves mode and version null and battery 0. Any non-empty input must
        // carry three bytes.
        if (value == null || value.length <= 0) {
            return;
        }
        ByteBuffer bb = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN);
        this.mode = TempMode.fromCode(unsignedByte(bb.get()));
        this.battery = unsignedByte(bb.get());
        int version = unsignedByte(bb.get());
        // Splits the version byte into its decimal digits: 123 gives "1.2.3", 5 gives "0.0.5", and
        // the maximum of 255 gives "2.5.5".
        int m = version / 100;
        int l = (version / 10) % 10;
        int s = version % 10;
        this.version = String.format("%d.%d.%d", m, l, s);
    }

    @Override
    public String toString() {
        return "AHTempStatus{" +
                ", mode=" + mode +
                ", battery=" + batteryLevelText(battery) +
                ", version='" + version + '\'' +
                '}';
    }

    /**
     * Only the exact codes 0xA0, 0x80 and 0x50 get their own text. Any other value, 0 included,
     * reads "<=10%".
     */
    public final String batteryLevelText(int batteryByte) {
        if (batteryByte == 0xA0) {
            return "100%";
        } else if (batteryByte == 0x80) {
            return ">=80%";
        } else if (batteryByte == 0x50) {
            return ">=50%";
        } else {
            return "<=10%";
        }
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public TempMode getMode() {
        return mode;
    }

    public void setMode(TempMode mode) {
        this.mode = mode;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
