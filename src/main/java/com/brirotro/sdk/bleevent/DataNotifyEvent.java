package com.brirotro.sdk.bleevent;

/**
 * Data that a device notified, handed to the listeners that event.Dispatcher notifies.
 */
public class DataNotifyEvent {
}
