package com.brirotro.sdk.logclient;

/**
 * Stand-in for the cloud log service client: its one-time setup, which opens the store that the
 * client's requests land in.
 */
public class LogClientSetup {
    public static void init() {
        LogClient.open();
    }
}
