package com.brirotro.sdk.logclient;

/**
 * Stand-in for the cloud log service client: its one-time setup, which turns on the client's own
 * log of each request.
 */
public class LogClientSetup {
    public static void init() {
        LogClient.open();
    }
}
