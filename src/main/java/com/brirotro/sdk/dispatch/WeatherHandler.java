/*
 * Reports the outcome of a weather sync (type 153) as a success flag on TypedEventBroadcaster,
 * worked out from the error code. Payload data for this type is ignored.
 */
package com.brirotro.sdk.dispatch;

import com.brirotro.sdk.callback4.TypedEventBroadcaster;

/**
 * Event processor for the weather sync reply.
 */

public class WeatherHandler {

    public static boolean isSupported(final int type) {
        if (type == 153) {
            return true;
        }
        return false;
    }

    /**
     * Any type other than 153 leaves the switch without broadcasting.
     */
    public static void handleEvent(final int type, final int errorCode, final int revision) {
        switch (type) {
            case 153:
                sendWeather(errorCode, TypedEventBroadcaster.EventType.WEATHER);
                break;
        }
    }

    /**
     * An error code of 0 yields true and any nonzero code yields false; the result is autoboxed
     * into a Boolean for the broadcaster.
     */
    public static void sendWeather(int errorCode, TypedEventBroadcaster.EventType eventType) {
        Boolean isSuc = errorCode == 0;
        TypedEventBroadcaster.broadcastEventType(isSuc, eventType);
    }

    public static void handleData(final int type, final byte[] data, final int revision) {

    }


}
