package com.brirotro.sdk.model;

/**
 * A GPS Command for the watch, sent as command 156; the callers set no field of it.
 */
public class GpsCommand {
}
