package com.brirotro.sdk.gatt2;

/**
 * DeviceConnection upper-cases getAddress. getType is the code passed to DeviceType.fromCode.
 */
public abstract class ConnectParams {

    public abstract String getAddress();

    public abstract int getType();
    public abstract int getVersion();

    /**
     * Advertisement Data
     */
    public abstract String getAdvertisement();

    /** Wait in ms before the next queued device is connected (0 = at once). */
    public abstract int getConnectInterval();
}
