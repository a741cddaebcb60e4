package com.brirotro.sdk.data.packet;

/** Frame 0: start time (seconds and milliseconds), lead-on and activity, RR intervals, one R-wave location. */
public class HeaderPackage extends Package {
    public long timestamp;
    public int millis;
    public boolean leadOn;
    public boolean activity;
    public int[] rri;
    public int[] rwl;

    public HeaderPackage() {
        super(PackageType.HEADER);
    }
}
