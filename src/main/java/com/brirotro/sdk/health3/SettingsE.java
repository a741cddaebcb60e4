package com.brirotro.sdk.health3;

/**
 * One of the watch's settings as DeviceManager keeps it (SdkQuery.getSettingsE); the SDK reads no
 * field of it.
 */
public class SettingsE {
}
