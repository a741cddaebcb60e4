package com.brirotro.sdk.events;

/**
 * Receives alert intents dispatched by {@link GatewayAlertReceiver}.
 */
public interface AlertListener {

	/**
	 * Called when an alert event is received.
	 */
	void onAlert();
}
