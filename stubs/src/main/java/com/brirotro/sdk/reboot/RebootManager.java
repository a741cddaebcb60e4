package com.brirotro.sdk.reboot;

/**
 * Plain stand-in for the SDK's handler of the watch's reboot packets (a part of the watch's own
 * protocol, which appears nowhere in the code): no notified packet is taken for one, so every
 * packet goes on to the protocol library (dispatch.Tracker.onNotify).
 */
public class RebootManager {

    private static final RebootManager INSTANCE = new RebootManager();

    public static RebootManager getInstance() {
        return INSTANCE;
    }

    public boolean isRebootPacket(byte[] packet) {
        return false;
    }

    public void handleRebootPacket(byte[] packet) {
    }
}
