package com.brirotro.sdk.utils;

import android.content.Context;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The phone's own Wi-Fi MAC address, as AA:BB:CC:DD:EE:FF; Android hides it from apps since 6.0,
 * and then the placeholder 02:00:00:00:00:00 that the platform reports is returned.
 */
public class MacUtils {
    public static final String UNKNOWN_MAC = "02:00:00:00:00:00";

    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (!"wlan0".equalsIgnoreCase(nif.getName()) || mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder text = new StringBuilder();
                for (byte b : mac) {
                    if (text.length() > 0) text.append(':');
                    text.append(String.format("%02X", b));
                }
                return text.toString();
            }
        } catch (Exception ignored) {
        }
        return UNKNOWN_MAC;
    }
}
