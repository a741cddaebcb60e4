package com.brirotro.sdk.model;

/**
 * A GPS Message for the watch, sent as command 158; the callers set no field of it.
 */
public class GpsMessage {
}
