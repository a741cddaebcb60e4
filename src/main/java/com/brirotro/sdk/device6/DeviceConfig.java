package com.brirotro.sdk.device6;

import com.brirotro.sdk.util5.NumberBytesKt;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class DeviceConfig {
    public int rate;
    public int gain;
    public int channel;

    /**
     * Needs at least 4 entries. Bytes 0 to 1 hold the unsigned little-endian rate, so 0xF4, 0x01
     * gives 500. Bytes 2 and 3 hold channel and gain as signed bytes.
     */
    public DeviceConfig(@NotNull ArrayList<Byte> data) {
        Object channelObject = data.get(2);
        byte channelByte = ((Number) channelObject).byteValue();
        Object gainObject = data.get(3);
        byte gainByte = ((Number) gainObject).byteValue();
        this.channel = channelByte;
        this.gain = gainByte;
        Object rateObject0 = data.get(0);
        byte rateByte0 = ((Number) rateObject0).byteValue();
        Object rateObject1 = data.get(1);
        this.rate = NumberBytesKt.bytesToUnsignedShortLe(rateByte0, ((Number) rateObject1).byteValue());
    }

    public final int getChannel() {
        return this.channel;
    }

    public final int getGain() {
        return this.gain;
    }

    public final int getRate() {
        return this.rate;
    }

    /**
     * Setters change only this object's fields.
     */
    public final void setChannel(int channel) {
        this.channel = channel;
    }

    public final void setGain(int gain) {
        this.gain = gain;
    }

    public final void setRate(int rate) {
        this.rate = rate;
    }
}
