package com.brirotro.sdk.trigger;

import android.os.Handler;
import android.os.Looper;

import com.brirotro.sdk.bind.BindManager;
import com.brirotro.sdk.callback4.CallbackRegistry;
import com.brirotro.sdk.callback4.ConnectBroadcaster;
import com.brirotro.sdk.device.BleBand;
import com.brirotro.sdk.dispatch.Tracker;
import com.brirotro.sdk.step.DfuModeSwitcher;

/**
 * Sends a watch that is still connected the command to enter DFU mode, without waiting for its
 * answer, and starts the upgrade flow anew once the watch has left the link to restart into its
 * boot loader, or after RESTART_WAIT_MS. A watch not connected starts the flow at once.
 */
public class DfuModeTrigger {

    public static final long RESTART_WAIT_MS = 10 * 1000;

    public interface DfuModeTriggerListener {
        void startFlow();
    }

    public DfuModeTriggerListener listener;

    public final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable restarted = new Runnable() {
        @Override
        public void run() {
            DfuModeTriggerListener current = listener;
            listener = null;
            handler.removeCallbacks(this);
            CallbackRegistry.getInstance().removeConnectListener(watcher);
            if (current != null) {
                current.startFlow();
            }
        }
    };

    public final ConnectBroadcaster.ConnectListener watcher = new ConnectBroadcaster.ConnectListener() {
        @Override
        public void onConnectBreak() {
            restarted.run();
        }

        @Override
        public void onInDfuMode(BleBand device) {
            restarted.run();
        }
    };

    public void trigger(DfuModeTriggerListener listener) {
        this.listener = listener;
        if (!BindManager.isConnected()) {
            restarted.run();
            return;
        }
        CallbackRegistry.getInstance().addConnectListener(watcher);
        handler.postDelayed(restarted, RESTART_WAIT_MS);
        Tracker.sendCommand(new byte[0], DfuModeSwitcher.ENTER_DFU_MODE);
    }
}
