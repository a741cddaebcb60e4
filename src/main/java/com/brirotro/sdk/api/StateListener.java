/*
 * Passes every adapter state it receives straight to DeviceManager.updateWorkingStatus, which
 * holds all of the state-change logic.
 */
package com.brirotro.sdk.api;

import com.brirotro.sdk.ble4.StateCallback;

public class StateListener implements StateCallback {
    public final DeviceManager manager;

    public StateListener(DeviceManager manager) {
        this.manager = manager;
    }

    @Override
    public void onStateChanged(int state) {
        this.manager.updateWorkingStatus(state);
    }
}
