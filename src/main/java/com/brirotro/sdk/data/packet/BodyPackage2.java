package com.brirotro.sdk.data.packet;

import com.brirotro.sdk.model.Motion;

/** Frame 2: one motion and the first ECG bytes. */
public class BodyPackage2 extends Package {
    public Motion[] acc;
    public byte[] data;

    public BodyPackage2() {
        super(PackageType.BODY_2);
    }
}
