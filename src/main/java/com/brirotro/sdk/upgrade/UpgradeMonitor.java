package com.brirotro.sdk.upgrade;

import android.os.Handler;
import android.os.Looper;

import com.brirotro.sdk.callback2.DfuTag;
import com.brirotro.sdk.log3.LogTool;

/**
 * Calls noResponse once when no event has refreshed it for NO_RESPONSE_TIMEOUT_MS after start or
 * the last refresh. A refresh or stop before start does nothing.
 */
public class UpgradeMonitor implements DfuTask {

    public interface UpgradeMonitorListener {
        void noResponse();
    }

    public static final long NO_RESPONSE_TIMEOUT_MS = 60 * 1000;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public UpgradeMonitorListener listener;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            UpgradeMonitorListener current = listener;
            listener = null;
            if (current != null) {
                LogTool.logError(DfuTag.TAG, "[UpgradeMonitor] no response from the dfu library");
                current.noResponse();
            }
        }
    };

    @Override
    public void start(UpgradeMonitorListener listener) {
        this.listener = listener;
        refresh();
    }

    @Override
    public void refresh() {
        handler.removeCallbacks(timeout);
        if (listener != null) {
            handler.postDelayed(timeout, NO_RESPONSE_TIMEOUT_MS);
        }
    }

    @Override
    public void stop() {
        listener = null;
        handler.removeCallbacks(timeout);
    }
}
