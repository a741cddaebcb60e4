package com.brirotro.sdk.step;

import com.brirotro.sdk.callback4.CallbackRegistry;
import com.brirotro.sdk.callback4.ConnectBroadcaster;
import com.brirotro.sdk.device.BleBand;

/**
 * Waits for the watch, told to enter DFU mode while connected, to leave the link to restart into
 * its boot loader; then the transfer may start.
 */
public class RestartWaiter {

    public interface RestartWaiterListener {
        void startDfuTransfer();
    }

    public RestartWaiterListener listener;

    public final ConnectBroadcaster.ConnectListener watcher = new ConnectBroadcaster.ConnectListener() {
        @Override
        public void onConnectBreak() {
            restarted();
        }

        @Override
        public void onInDfuMode(BleBand device) {
            restarted();
        }
    };

    public void start(RestartWaiterListener listener) {
        this.listener = listener;
        CallbackRegistry.getInstance().addConnectListener(watcher);
    }

    private void restarted() {
        RestartWaiterListener current = listener;
        release();
        if (current != null) {
            current.startDfuTransfer();
        }
    }

    public void release() {
        listener = null;
        CallbackRegistry.getInstance().removeConnectListener(watcher);
    }
}
