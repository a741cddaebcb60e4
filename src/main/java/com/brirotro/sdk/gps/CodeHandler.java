package com.brirotro.sdk.gps;

/**
 * Event processor for the replies to the GPS commands of GpsProtocol: 155 config, 156 command,
 * 157 request, 158 message. The tree names no listener for these replies, so they are only
 * broadcast, as Dispatcher does with every event and data before routing.
 */
public final class CodeHandler {

    public static boolean isSupported(final int type) {
        return type >= 155 && type <= 158;
    }

    public static void handleEvent(final int type, final int errorCode, final int revision) {
    }

    public static void handleData(final int type, final byte[] data, final int revision) {
    }
}
