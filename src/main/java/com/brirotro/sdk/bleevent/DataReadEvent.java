package com.brirotro.sdk.bleevent;

/**
 * Data read from a device, handed to the listeners that event.Dispatcher notifies.
 */
public class DataReadEvent {
}
