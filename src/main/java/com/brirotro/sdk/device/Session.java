package com.brirotro.sdk.device;

/**
 * A transfer that FrameDispatcher feeds: a head frame (14 info bytes) starts it, and the 16-byte
 * parts that follow belong to it while it is receiving. setHeadFrame tells which kind the next
 * onPayload gets.
 */
public abstract class Session extends DataReceiver {

    public boolean headFrame;
    public boolean receiving;

    public void setHeadFrame(boolean headFrame) {
        this.headFrame = headFrame;
    }

    public boolean isReceiving() {
        return receiving;
    }
}
