/*
 * Empty class with no fields, methods, state or behavior.
 */
package com.brirotro.sdk.event.store;

public class EventStoreMarker {
}
