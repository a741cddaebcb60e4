package com.brirotro.sdk.data.packet;

/** Frames 3 to 28: ECG bytes. */
public class BodyPackage3 extends Package {
    public byte[] data;

    public BodyPackage3() {
        super(PackageType.BODY_3);
    }
}
