/*
 * Parses the reply to a mode configuration: an unsigned mode code, then an unsigned unit byte. An
 * unlisted mode code becomes Unknown, and the unit is kept as a raw number. The payload needs at
 * least two bytes.
 */
package com.brirotro.sdk.temp;

import com.brirotro.sdk.bluetooth3.BaseRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TempModeResp extends BaseRecord {
    public TempMode mode;
    public int unit;

    public TempModeResp(byte[] value) {
        this.data = value;
        ByteBuffer bb = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN);
        int modeCode = unsignedByte(bb.get());
        this.unit = unsignedByte(bb.get());
        this.mode = TempMode.fromCode(modeCode);
    }

    @Override
    public String toString() {
        return "AHTempModeResp{" +
                ", mode=" + mode +
                ", unit=" + unit +
                '}';
    }

    public TempMode getMode() {
        return mode;
    }

    public void setMode(TempMode mode) {
        this.mode = mode;
    }

    public int getUnit() {
        return unit;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }
}
