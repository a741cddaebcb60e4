package com.brirotro.sdk.model;

/**
 * A GPS Request for the watch, sent as command 157; the callers set no field of it.
 */
public class GpsRequest {
}
