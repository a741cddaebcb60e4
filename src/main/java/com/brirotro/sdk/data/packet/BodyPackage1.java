package com.brirotro.sdk.data.packet;

import com.brirotro.sdk.model.Motion;

/** Frame 1: R-wave locations, heart rate and motions. */
public class BodyPackage1 extends Package {
    public int[] rwl;
    public int hr;
    public Motion[] acc;

    public BodyPackage1() {
        super(PackageType.BODY_1);
    }
}
