package com.brirotro.sdk.bluetooth3;

/**
 * The pairing setting that a push message may carry to a device.
 */
public class DevicePairSetting {
}
