package com.brirotro.sdk.bluetooth3;

/**
 * Base of a setting pushed to a device: the command code and the bytes that carry it.
 */
public abstract class BaseSyncSetting extends BaseRecord {
    public int cmd;

    public abstract byte[] getBytes();

    public abstract int getCmd();
}
