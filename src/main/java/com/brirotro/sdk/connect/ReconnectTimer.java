package com.brirotro.sdk.connect;

import android.os.Handler;
import android.os.Looper;

/**
 * Paces AutoConnectPresenter's reconnect: a retry at once, then one every RETRY_INTERVAL_MS (longer
 * than a scan), and after MAX_RETRIES retries the reconnect expires.
 */
public class ReconnectTimer {

    public interface Callback {
        void onRetry();

        void onExpired();
    }

    public static final long RETRY_INTERVAL_MS = 20000L;
    public static final int MAX_RETRIES = 15;

    public static Handler handler = new Handler(Looper.getMainLooper());
    public static Runnable task;

    /**
     * Replaces a running reconnect.
     */
    public static void start(final Callback callback) {
        cancel();
        task = new Runnable() {
            int retries = 0;

            @Override
            public void run() {
                if (retries++ < MAX_RETRIES) {
                    handler.postDelayed(this, RETRY_INTERVAL_MS);
                    callback.onRetry();
                } else {
                    task = null;
                    callback.onExpired();
                }
            }
        };
        handler.post(task);
    }

    public static void cancel() {
        if (task != null) {
            handler.removeCallbacks(task);
            task = null;
        }
    }
}
