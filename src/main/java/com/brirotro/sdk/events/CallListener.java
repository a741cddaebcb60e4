package com.brirotro.sdk.events;

/**
 * Receives call intents dispatched by {@link GatewayCallReceiver}.
 */
public interface CallListener {

	/**
	 * Called when a call event is received.
	 */
	void onCall();
}
