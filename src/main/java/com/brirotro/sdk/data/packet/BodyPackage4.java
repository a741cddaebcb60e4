package com.brirotro.sdk.data.packet;

/** Frame 29: the last ECG bytes and the CRC's first byte. */
public class BodyPackage4 extends Package {
    public byte[] data;
    public byte extra;

    public BodyPackage4() {
        super(PackageType.BODY_4);
    }
}
