/*
 * Translates remote-control key codes from the device into calls on ControlBus. Codes 551–563
 * become one-shot commands that are sent through dispatchControl. Codes 570–575 switch the
 * playing, recording or finding state on or off, each time with 0L as the second argument.
 * isSupported lets the caller route a code here before calling handleControl, while handleData
 * ignores payloads for this category.
 */
package com.brirotro.sdk.dispatch;

import com.brirotro.sdk.callback4.ControlBus;

/**
 * Event processor in control category.
 * 长亮数据，是遥控器的事件数据
 */
public final class ControlKeyHandler {

    /**
     * Two accepted groups, 550–563 and 570–576; codes in the gap, such as 564–569, return false.
     */
    public static boolean isSupported(final int type) {
        switch (type) {
            case 550:
            case 551:
            case 552:
            case 553:
            case 554:
            case 555:
            case 556:
            case 557:
            case 558:
            case 559:
            case 560:
            case 561:
            case 562:
            case 563:
                return true;
            case 570:
            case 571:
            case 572:
            case 573:
            case 574:
            case 575:
            case 576:
                return true;
        }
        return false;
    }

    /**
     * Code 550 is accepted but returns with no effect. The cases 551–563 choose a ControlType and
     * break to the single dispatch at the end. The state cases return directly and so never
     * dispatch.
     */
    public static void handleControl(final int type, final int errorCode, final int revision) {
        ControlBus.ControlType status;
        switch (type) {
            case 550:
                return;
            case 551:
                status = ControlBus.ControlType.START;
                break;
            case 552:
                status = ControlBus.ControlType.PAUSE;
                break;
            case 553:
                status = ControlBus.ControlType.STOP;
                break;
            case 554:
                status = ControlBus.ControlType.PREVIOUS;
                break;
            case 555:
                status = ControlBus.ControlType.NEXT;
                break;
            case 556:
                status = ControlBus.ControlType.TAKE_ONE_PHOTO;
                break;
            case 557:
                status = ControlBus.ControlType.TAKE_MULTI_PHOTO;
                break;
            case 558:
                status = ControlBus.ControlType.VOLUME_UP;
                break;
            case 559:
                status = ControlBus.ControlType.VOLUME_DOWN;
                break;
            case 560:
                status = ControlBus.ControlType.OPEN_CAMERA;
                break;
            case 561:
                status = ControlBus.ControlType.CLOSE_CAMERA;
                break;
            case 562:
                status = ControlBus.ControlType.ANSWER_PHONE;
                break;
            case 563:
                status = ControlBus.ControlType.REJECT_PHONE;
                break;
            case 570:
                // In each state pair the even code sets the state true and the next odd code
                // clears it, for example 572 sets recording on and 573 sets it off.
                ControlBus.setPlayingState(true, 0L);
                return;
            case 571:
                ControlBus.setPlayingState(false, 0L);
                return;
            case 572:
                ControlBus.setRecordingState(true, 0L);
                return;
            case 573:
                ControlBus.setRecordingState(false, 0L);
                return;
            case 574:
                ControlBus.setFindingState(true, 0L);
                return;
            case 575:
                ControlBus.setFindingState(false, 0L);
                return;
            // Covers 576 and any other unlisted code, which return without touching ControlBus.
            default:
                return;
        }
        // Reached only from the command cases 551–563, which are the only cases that break instead
        // of returning.
        ControlBus.dispatchControl(status);
    }

    /**
     * Key codes carry their whole meaning in the type, so the payload bytes are not used.
     */
    public static void handleData(final int type, final byte[] data, final int revision) {
    }

}
