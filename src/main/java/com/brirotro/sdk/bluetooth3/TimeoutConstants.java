package com.brirotro.sdk.bluetooth3;

/**
 * Base of the settings that DeviceManager.updateConfig takes; it tells them apart by their class.
 */
public abstract class TimeoutConstants {
}
