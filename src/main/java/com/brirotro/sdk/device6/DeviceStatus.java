package com.brirotro.sdk.device6;

import com.brirotro.sdk.util5.NumberBytesKt;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class DeviceStatus {
    public final int timestamp;
    public final float temperature;
    public final int awakeState;
    public final int activity;
    public final int respirationRate;
    public final int hrv;
    public final boolean active;
    public final long serial;
    public final int steps;
    public final int heartRate;
    public final int spo2;

    /**
     * Needs at least 37 entries (indices 0 to 36); a shorter list throws
     * IndexOutOfBoundsException, and a null entry throws NullPointerException.
     */
    public DeviceStatus(@NotNull ArrayList<Byte> data) {
        boolean activeValue;
        // Bytes are signed and widened to int, so 0xFF reads as -1. The same holds for
        // awakeState, activity and respirationRate.
        heartRate = data.get(0);
        spo2 = data.get(1);
        // Bytes 26 to 29, little-endian.
        timestamp = NumberBytesKt.bytesToIntLe(data.get(26), data.get(27), data.get(28), data.get(29));
        // Bytes 18 to 25 form the serial.
        serial = NumberBytesKt.bytesToLong(data.get(18), data.get(19), data.get(20), data.get(21), data.get(22), data.get(23), data.get(24), data.get(25));
        // Bytes 6 to 7, unsigned little-endian, giving 0 to 65535.
        steps = NumberBytesKt.bytesToUnsignedShortLe(data.get(6), data.get(7));
        awakeState = data.get(34);
        activity = data.get(35);
        respirationRate = data.get(36);
        // Byte 30 is the whole part and byte 31 the hundredths. For example, 36 and 52 give 36.52.
        float f = data.get(30);
        // If byte 30 is zero or 0x80 or above (negative as signed), temperature is 0 and byte 31
        // is ignored.
        if (Float.compare(f, 0) > 0) {
            temperature = (data.get(31).floatValue() / 100) + f;
        } else {
            temperature = 0;
        }
        byte b32 = data.get(32);
        byte b33 = data.get(33);
        // hrv is 0 when byte 32 is 0 or either byte is 0xFF. So the pair 0x00, 0x01 also reads
        // as 0, not 256.
        if (!(b32 == 0) && !(b32 == -1) && !(b33 == -1)) {
            hrv = NumberBytesKt.bytesToUnsignedShortLe(data.get(32), data.get(33));
        } else {
            hrv = 0;
        }
        // Active when heartRate, spo2, temperature or respirationRate is nonzero. Awake state,
        // activity and hrv do not affect it.
        if ((!(heartRate == 0) || !(spo2 == 0) || !(Float.compare(temperature, 0) == 0)) || !(respirationRate == 0)) {
            activeValue = true;
        } else {
            activeValue = false;
        }
        active = activeValue;
    }

    public final int getAwakeState() {
        return awakeState;
    }

    public final int getHrv() {
        return hrv;
    }

    public final int getRespirationRate() {
        return respirationRate;
    }

    public final float getTemperature() {
        return temperature;
    }

    public final int getActivity() {
        return activity;
    }

    public final boolean isActive() {
        return active;
    }

    public final long getSerial() {
        return serial;
    }

    public final int getSteps() {
        return steps;
    }

    public final int getTimestamp() {
        return timestamp;
    }

    public final int getSpo2() {
        return spo2;
    }

    public final int getHeartRate() {
        return heartRate;
    }
}
