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
        this.minor = data.get(2);
        this.major = data.get(3);
        this.build = NumberBytesKt.bytesToUnsignedShortLe(data.get(0), data.get(1));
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
