package com.brirotro.sdk.mode;

/**
 * The SDK's run mode. In local mode the record database is scoped by the bound device's stored id,
 * otherwise by the id derived from its MAC address.
 */
public class RunMode {

    private static boolean localMode;

    public static boolean isLocalMode() {
        return localMode;
    }
}
