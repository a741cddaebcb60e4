/*
 * Callback contract for connection events, each carrying an event type string and a
 * DeviceConnection, plus either an extra data object or a ConnectionState.
 */
package com.brirotro.sdk.gatt2;

public interface GattListener {
	void onEvent(String type, DeviceConnection entry);

	void onEventWithData(String type, DeviceConnection entry, Object data);

	void onEventWithSource(String type, ConnectionState state,
						   DeviceConnection entry);

}
