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
        heartRate = ((Number) data.get(0)).byteValue();
        spo2 = ((Number) data.get(1)).byteValue();
        Object o26 = data.get(26);
        byte b26 = ((Number) o26).byteValue();
        Object o27 = data.get(27);
        byte b27 = ((Number) o27).byteValue();
        Object o28 = data.get(28);
        byte b28 = ((Number) o28).byteValue();
        Object o29 = data.get(29);
        // Bytes 26 to 29, little-endian.
        timestamp = NumberBytesKt.bytesToIntLe(b26, b27, b28, ((Number) o29).byteValue());
        Object o18 = data.get(18);
        byte b18 = ((Number) o18).byteValue();
        Object o19 = data.get(19);
        byte b19 = ((Number) o19).byteValue();
        Object o20 = data.get(20);
        byte b20 = ((Number) o20).byteValue();
        Object o21 = data.get(21);
        byte b21 = ((Number) o21).byteValue();
        Object o22 = data.get(22);
        byte b22 = ((Number) o22).byteValue();
        Object o23 = data.get(23);
        byte b23 = ((Number) o23).byteValue();
        Object o24 = data.get(24);
        byte b24 = ((Number) o24).byteValue();
        Object o25 = data.get(25);
        // Bytes 18 to 25 form the serial.
        serial = NumberBytesKt.bytesToLong(b18, b19, b20, b21, b22, b23, b24, ((Number) o25).byteValue());
        Object o6 = data.get(6);
        byte b6 = ((Number) o6).byteValue();
        Object o7 = data.get(7);
        // Bytes 6 to 7, unsigned little-endian, giving 0 to 65535.
        steps = NumberBytesKt.bytesToUnsignedShortLe(b6, ((Number) o7).byteValue());
        awakeState = ((Number) data.get(34)).byteValue();
        activity = ((Number) data.get(35)).byteValue();
        respirationRate = ((Number) data.get(36)).byteValue();
        // Byte 30 is the whole part and byte 31 the hundredths. For example, 36 and 52 give 36.52.
        float f = ((Number) data.get(30)).byteValue();
        // If byte 30 is zero or 0x80 or above (negative as signed), temperature is 0 and byte 31
        // is ignored.
        if (Float.compare(f, (float) 0) > 0) {
            temperature = (((Number) data.get(31)).floatValue() / 100) + f;
        } else {
            temperature = 0;
        }
        byte b32 = ((Number) data.get(32)).byteValue();
        byte b33 = ((Number) data.get(33)).byteValue();
        // Count is 0 when byte 32 is 0 or either byte is 0xFF. So the pair 0x00, 0x01 also reads
        // as 0, not 256.
        if (!(b32 == 0) && !(b32 == -1) && !(b33 == -1)) {
            Object o32 = data.get(32);
            byte b32new = ((Number) o32).byteValue();
            Object o33 = data.get(33);
            hrv = NumberBytesKt.bytesToUnsignedShortLe(b32new, ((Number) o33).byteValue());
        } else {
            hrv = 0;
        }
        // Active when heartRate, spo2, temperature or respirationRate is nonzero. Awake state,
        // activity and hrv do not affect it.
        if ((!(heartRate == 0) || !(spo2 == 0) || !(Float.compare(temperature, (float) 0) == 0)) || !(respirationRate == 0)) {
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
