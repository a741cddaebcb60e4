package com.brirotro.sdk.bluetooth3;

/**
 * A setting that a push message carries to a device. The device address is set on it before it is
 * sent; the address and the command code make the key that the device's answer is matched by.
 */
public abstract class DeviceSyncSetting extends BaseSyncSetting {

    public String param;

    public byte[] getData() {
        return getBytes();
    }

    public int getCommand() {
        return getCmd();
    }

    public void setParam(String param) {
        this.param = param;
    }

    public int getValue() {
        return type;
    }

    public String buildCommand() {
        return param + String.format("%02X", getCmd());
    }
}
