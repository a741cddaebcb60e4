package com.brirotro.sdk.session;

/**
 * One entry of a session's action queue.
 */
public class ActionItem {
    public final DeviceAction action;

    public ActionItem(DeviceAction action) {
        this.action = action;
    }

    public DeviceAction getAction() {
        return action;
    }
}
