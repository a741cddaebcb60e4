/*
 * Declares an empty class with no fields or methods.
 */
package com.brirotro.sdk.device;

public class DeviceTaskMarker {}
