/*
 * Turns control-category reply codes from the device into notifications for the app. isSupported
 * filters incoming type codes. handleEvent maps the result of types 500–507 to an EventBus event
 * type, and sendEvent adds a success flag. handleData deals only with type 127: it decodes the
 * payload bytes to JSON text, parses that into a blood-pressure measure reply and broadcasts it.
 * Every method is static and no state is kept between calls.
 */
package com.brirotro.sdk.dispatch;

import com.google.gson.Gson;
import com.brirotro.sdk.callback4.EventBus;
import com.brirotro.sdk.callback4.MeasureReplyBroadcaster;
import com.brirotro.sdk.health3.BloodPressureMeasureReplyData;
import com.brirotro.sdk.timeout.ByteDecoder;

/**
 * Event processor in control category.
 * 响应控制指令的事件回复
 */
public final class ControlEventHandler {

    /**
     * Accepts 127 plus the contiguous range 500 through 510, for example 505 gives true while 499
     * and 511 give false.
     */
    public static boolean isSupported(final int type) {
        if (type == 127) {
            return true;
        }
        switch (type) {
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
            case 507:
            case 508:
            case 509:
            case 510:
                return true;
        }
        return false;
    }

    /**
     * Each case from 500 to 507 picks an enter/exit or open/close event type, and revision is not
     * read. Any other type leaves through the default branch, so nothing is broadcast for it.
     */
    public static void handleEvent(final int type, final int errorCode, final int revision) {
        EventBus.EventType status;
        switch (type) {
            case 500:
                status = EventBus.EventType.MUSIC_PLAY_ENTER;
                break;
            case 501:
                status = EventBus.EventType.MUSIC_PLAY_EXIT;
                break;
            case 502:
                status = EventBus.EventType.CAMERA_ENTER;
                break;
            case 503:
                status = EventBus.EventType.CAMERA_EXIT;
                break;
            case 504:
                status = EventBus.EventType.FIND_DEVICE_ENTER;
                break;
            case 505:
                status = EventBus.EventType.FIND_DEVICE_EXIT;
                break;
            case 506:
                status = EventBus.EventType.OPEN_ANCS;
                break;
            case 507:
                status = EventBus.EventType.CLOSE_ANCS;
                break;
            default:
                return;
        }
        // status is always assigned here, because the default branch returns before this line.
        sendEvent(errorCode, status);
    }

    /**
     * Only an error code of exactly 0 counts as success, so 0 gives true while 1 or -1 give false.
     */
    public static void sendEvent(int errorCode, EventBus.EventType eventType) {
        Boolean isSuc = errorCode == 0 ? true : false;
        EventBus.broadcastEventType(isSuc, eventType);
    }

    /**
     * Type 127 is the only type whose payload is processed; every other type is ignored here.
     */
    public static void handleData(final int type, final byte[] data, final int revision) {
        if (type == 127) {
            handleJson(data);
        }
    }

    /**
     * A new Gson instance is built on each call, and the parsed reply object goes to the
     * broadcaster exactly as Gson returns it.
     */
    public static void handleJson(byte[] data) {
        String json = ByteDecoder.decode(data);
        Gson gson = new Gson();
        BloodPressureMeasureReplyData replyData = gson.fromJson(json, BloodPressureMeasureReplyData.class);
        MeasureReplyBroadcaster.broadcastMeasureReply(replyData);
    }
}
