package com.ellelor.communication.cloud.http;

/**
 * Settings of the library's cloud side.
 */
public final class HttpConfig {

    /** Whether connecting a device needs the licence that authorises its type. */
    public static boolean authEnabled = true;

    private HttpConfig() {
    }
}
