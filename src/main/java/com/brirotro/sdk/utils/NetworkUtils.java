package com.brirotro.sdk.utils;

import com.brirotro.sdk.open.config.NetworkGrantConfig;

/**
 * Keeps whether the SDK may watch the network state (VitalClient.Builder's network grant).
 */
public class NetworkUtils {
    public static NetworkGrantConfig grantConfig = new NetworkGrantConfig();

    public static void initGrantConfig(NetworkGrantConfig config) {
        grantConfig = config;
    }
}
