package com.brirotro.sdk.data.packet;

/**
 * One 20-byte frame of a 250 Hz record whose ECG comes as raw bytes: kind, index (byte 1), flag
 * (byte 0), the frame and its data bytes.
 */
public abstract class Package {
    public final PackageType type;
    public int index;
    public byte flag;
    public byte[] frame;
    public byte[] payload;

    protected Package(PackageType type) {
        this.type = type;
    }
}
