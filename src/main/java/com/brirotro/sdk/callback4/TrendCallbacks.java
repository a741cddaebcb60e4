/*
 * Relays a trend transfer to the TrendListener list in CallbackRegistry: start, stop, progress,
 * success and failure signals, plus two data payloads, a TrendData with its TrendItem list and an
 * EventRecord with its WaveRecord list. Every method takes a fresh snapshot of the listeners
 * inside the Runnable, so whoever is registered when the Runnable executes is called, not whoever
 * was registered at the call. Unlike the protocol methods in HealthDataCallbacks, none of these
 * touches shared state.
 */
package com.brirotro.sdk.callback4;

import com.brirotro.sdk.entity.EventRecord;
import com.brirotro.sdk.healthdata.TrendData;
import com.brirotro.sdk.healthdata.TrendItem;
import com.brirotro.sdk.entity.WaveRecord;

import java.util.List;

public class TrendCallbacks {
    public interface TrendListener {
        void onStart();

        void onStop();

        void onSuccess();

        void onFailed();

        void onProgress(int progress);

        void onGetTrendData(TrendData data, List<TrendItem> trendList);

        void onGetTrendSummary(EventRecord event, List<WaveRecord> summary);
    }

    /**
     * data and list are passed through unchanged; the same references reach every listener.
     */
    public static void notifyTrendData(TrendData data, List<TrendItem> list) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (TrendListener trendListener : CallbackRegistry.getInstance().getTrendListeners()) {
                    trendListener.onGetTrendData(data, list);
                }
            }
        });
    }

    /**
     * Delivered through onGetTrendSummary, a separate callback from onGetTrendData, so listeners
     * can tell the two payloads apart.
     */
    public static void notifyTrendSummary(EventRecord data, List<WaveRecord> trendSummary) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (TrendListener trendListener : CallbackRegistry.getInstance().getTrendListeners()) {
                    trendListener.onGetTrendSummary(data, trendSummary);
                }
            }
        });
    }

    public static void notifyFailed() {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (TrendListener trendListener : CallbackRegistry.getInstance().getTrendListeners()) {
                    trendListener.onFailed();
                }
            }
        });
    }

    /**
     * progress is forwarded as given, with no clamping or range check; any int, negative included,
     * reaches listeners.
     */
    public static void notifyProgress(int progress) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (TrendListener trendListener : CallbackRegistry.getInstance().getTrendListeners()) {
                    trendListener.onProgress(progress);
                }
            }
        });
    }

    /**
     * Only notifies; no flag like Protocol.isRunning is set, so listeners cannot learn the running
     * state from this class.
     */
    public static void notifyStart() {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (TrendListener trendListener : CallbackRegistry.getInstance().getTrendListeners()) {
                    trendListener.onStart();
                }
            }
        });
    }

    public static void notifyStop() {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (TrendListener trendListener : CallbackRegistry.getInstance().getTrendListeners()) {
                    trendListener.onStop();
                }
            }
        });
    }

    /**
     * Success, failure and stop are independent; calling notifySuccess does not suppress a later
     * notifyFailed.
     */
    public static void notifySuccess() {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (TrendListener trendListener : CallbackRegistry.getInstance().getTrendListeners()) {
                    trendListener.onSuccess();
                }
            }
        });
    }
}
