package com.brirotro.sdk.bleevent;

/**
 * A device that a BLE scan found, handed to the listeners that event.Dispatcher notifies.
 */
public class DeviceFoundEvent {
}
