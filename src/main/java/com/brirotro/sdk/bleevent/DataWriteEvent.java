package com.brirotro.sdk.bleevent;

/**
 * Data written to a device, handed to the listeners that event.Dispatcher notifies.
 */
public class DataWriteEvent {
}
