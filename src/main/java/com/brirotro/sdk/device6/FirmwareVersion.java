package com.brirotro.sdk.device6;

import com.brirotro.sdk.util5.NumberBytesKt;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class FirmwareVersion {
    public int build;
    public int major;
    public int minor;

    /**
     * Needs at least 4 entries. Bytes 0 to 1 hold the unsigned little-endian build, so 0xF4, 0x01
     * gives 500. Bytes 2 and 3 hold the minor and major version as signed bytes.
     */
    public FirmwareVersion(@NotNull ArrayList<Byte> data) {
        Object minorObject = data.get(2);
        byte minorByte = ((Number) minorObject).byteValue();
        Object majorObject = data.get(3);
        byte majorByte = ((Number) majorObject).byteValue();
        this.minor = minorByte;
        this.major = majorByte;
        Object buildObject0 = data.get(0);
        byte buildByte0 = ((Number) buildObject0).byteValue();
        Object buildObject1 = data.get(1);
        this.build = NumberBytesKt.bytesToUnsignedShortLe(buildByte0, ((Number) buildObject1).byteValue());
    }

    public final int getMinor() {
        return this.minor;
    }

    public final int getMajor() {
        return this.major;
    }

    public final int getBuild() {
        return this.build;
    }

    /**
     * Setters change only this object's fields.
     */
    public final void setMinor(int minor) {
        this.minor = minor;
    }

    public final void setMajor(int major) {
        this.major = major;
    }

    public final void setBuild(int build) {
        this.build = build;
    }
}
