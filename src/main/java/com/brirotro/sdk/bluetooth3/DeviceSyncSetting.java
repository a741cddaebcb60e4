package com.brirotro.sdk.bluetooth3;

/**
 * A setting that a push message carries to a device.
 */
public abstract class DeviceSyncSetting extends BaseSyncSetting {
}
