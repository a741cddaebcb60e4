package com.brirotro.sdk.bleevent;

/**
 * A change of a BLE connection's state, handed to the listeners that event.Dispatcher notifies.
 */
public class ConnectionStateEvent {
}
