package com.brirotro.sdk.health3;

/**
 * A watch that DeviceManager lists (SdkQuery.getDevices); the SDK reads no field of it.
 */
public class DeviceInfo {
}
