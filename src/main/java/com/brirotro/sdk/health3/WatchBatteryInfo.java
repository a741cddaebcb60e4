package com.brirotro.sdk.health3;

/**
 * The watch's battery information, handed to DeviceEventCallbacks listeners (onGetBatteryInfo),
 * which only pass it on.
 */
public class WatchBatteryInfo {
}
