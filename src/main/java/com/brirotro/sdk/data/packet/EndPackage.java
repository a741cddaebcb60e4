package com.brirotro.sdk.data.packet;

/** Frame 30: the CRC's second byte. */
public class EndPackage extends Package {
    public byte value;

    public EndPackage() {
        super(PackageType.END);
    }
}
