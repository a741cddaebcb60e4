package com.brirotro.sdk.health3;

/**
 * Watch information handed to DeviceEventCallbacks listeners, which only pass it on.
 */
public class FunctionTable {

    /** Whether the watch counts activity. */
    public boolean activityEnabled;
}
