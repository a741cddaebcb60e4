package com.brirotro.sdk.dispatch;

import com.brirotro.sdk.callback4.ConnectBroadcaster;

/**
 * Event processor for the native library's state events, those whose device id is 9728. The tree
 * names no state codes; the library is told the watch's connection as 1 (connected) and 2
 * (disconnected) (Tracker.track(9216, ...)), and reports it back under the same codes once it has
 * set itself up for it.
 */
public final class StateEventHandler {

    public static final int CONNECTED = 1;
    public static final int DISCONNECTED = 2;

    /**
     * A connected watch has completed the library's initialisation; a disconnected one is a break of
     * the connection. Other codes are only broadcast.
     */
    public static void handleCode(final int code) {
        if (code == CONNECTED) {
            ConnectBroadcaster.notifyListeners(ConnectBroadcaster.ConnectListener::onInitCompleted);
        } else if (code == DISCONNECTED) {
            ConnectBroadcaster.notifyListeners(ConnectBroadcaster.ConnectListener::onConnectBreak);
        }
    }
}
