package com.brirotro.sdk.error;

/**
 * Code of an event sent to the server; its name is written into the event's code attribute.
 */
public enum ErrorCode {
	GENERIC
}
