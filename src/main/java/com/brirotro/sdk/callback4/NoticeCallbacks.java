package com.brirotro.sdk.callback4;

/**
 * Holder of the listener for calls and messages the watch reports.
 */
public class NoticeCallbacks {
    public interface NoticeListener {
        void onCalling();

        void onStopCall();

        void onNewMessage();

        void onUnReadMessage();
    }
}
