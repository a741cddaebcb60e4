/*
 * Dispatches three groups of health-data events to listener lists held in CallbackRegistry:
 * protocol lifecycle, activity retrieval with its ActivityData result, and sync of sport, sleep,
 * blood pressure and heart-rate records with progress. Each notify method builds a Runnable that
 * copies the matching list when it runs, calls one callback on each listener, and is handed to
 * runOnMainThread. Only the protocol methods touch shared state, writing the static
 * Protocol.isRunning before dispatch; the activity and sync methods keep no state and enforce no
 * order between start, progress, data and end calls.
 */
package com.brirotro.sdk.callback4;

import com.veryfit.multi.nativeprotocol.Protocol;
import com.brirotro.sdk.entity.ActivityData;
import com.brirotro.sdk.entity.AlarmRecord;
import com.brirotro.sdk.entity.BloodPressureData;
import com.brirotro.sdk.entity.BloodPressureItem;
import com.brirotro.sdk.entity.Event2;
import com.brirotro.sdk.entity.HeartRateData;
import com.brirotro.sdk.entity.SampleRecord;
import com.brirotro.sdk.entity.SleepItem;
import com.brirotro.sdk.entity.SportItem;

import java.util.List;

public class HealthDataCallbacks {
    /**
     * Listeners registered via addProtocolListener; each protocol method fires one of these
     * callbacks with no payload.
     */
    public interface ProtocolListener {
        void onStart();

        void onStop();

        void onSuccess();

        void onFailed();
    }

    /**
     * Listeners registered via addActivityListener; onGetActivityData carries the payload
     * alongside the four lifecycle callbacks.
     */
    public interface ActivityListener {

        void onStart();

        void onStop();

        void onSuccess();

        void onFailed();

        void onGetActivityData(ActivityData eventList);

    }

    /**
     * Listeners registered via addSyncListener. Each data callback pairs a record object with its
     * list of items, and onProgress carries a bare int.
     */
    public interface SyncListener {
        void onStart();

        void onFailed();

        void onSuccess();

        void onStop();

        void onProgress(int progress);

        void onGetSportData(AlarmRecord hr, List<SportItem> list);

        void onGetSleepData(SampleRecord sr, List<SleepItem> list);

        void onGetBloodPressureData(BloodPressureData bp, List<BloodPressureItem> list);

        void onGetHeartRateData(HeartRateData hr, List<Event2> list);
    }

    /**
     * Fires onFailed only; a caller that wants listeners to also see onStop must call
     * notifyActivityStop separately.
     */
    public static void notifyActivityFailed() {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ActivityListener activityListener : CallbackRegistry.getInstance().getActivityListeners()) {
                    activityListener.onFailed();
                }
            }
        });
    }


    /**
     * progress is captured in the Runnable and forwarded unchanged, with no range check.
     */
    public static void notifySyncProgress(int progress) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (SyncListener syncListener : CallbackRegistry.getInstance().getSyncListeners()) {
                    syncListener.onProgress(progress);
                }
            }
        });
    }

    /**
     * The ActivityData reference is shared by every activity listener; nothing here copies it.
     */
    public static void notifyActivityData(ActivityData data) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ActivityListener activityListener : CallbackRegistry.getInstance().getActivityListeners()) {
                    activityListener.onGetActivityData(data);
                }
            }
        });
    }

    /**
     * bp and list go to each sync listener as the same references, in registration order.
     */
    public static void notifyBloodPressureData(BloodPressureData bp, List<BloodPressureItem> list) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (SyncListener syncListener : CallbackRegistry.getInstance().getSyncListeners()) {
                    syncListener.onGetBloodPressureData(bp, list);
                }
            }
        });
    }

    /**
     * Heart-rate records arrive as a HeartRateData with a list of Event2 items, passed through
     * unchanged.
     */
    public static void notifyHeartRateData(HeartRateData hr, List<Event2> list) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (SyncListener syncListener : CallbackRegistry.getInstance().getSyncListeners()) {
                    syncListener.onGetHeartRateData(hr, list);
                }
            }
        });
    }

    /**
     * Sleep data is paired as a SampleRecord with SleepItem entries and passed to onGetSleepData.
     */
    public static void notifySleepData(SampleRecord sr, List<SleepItem> list) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (SyncListener syncListener : CallbackRegistry.getInstance().getSyncListeners()) {
                    syncListener.onGetSleepData(sr, list);
                }
            }
        });
    }

    /**
     * The AlarmRecord parameter, named hr, is handed to onGetSportData as its first argument
     * together with the SportItem list.
     */
    public static void notifySportData(AlarmRecord hr, List<SportItem> list) {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (SyncListener syncListener : CallbackRegistry.getInstance().getSyncListeners()) {
                    syncListener.onGetSportData(hr, list);
                }
            }
        });
    }


    /**
     * Sync start does not change Protocol.isRunning; only the four protocol methods write that
     * field.
     */
    public static void notifySyncStart() {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {

            @Override
            public void run() {
                for (SyncListener syncListener : CallbackRegistry.getInstance().getSyncListeners()) {
                    syncListener.onStart();
                }
            }
        });
    }

    /**
     * Called from a background thread, the onStart Runnable is queued behind any activity events
     * already posted, so listeners see calls in posting order.
     */
    public static void notifyActivityStart() {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {

            @Override
            public void run() {
                for (ActivityListener activityListener : CallbackRegistry.getInstance().getActivityListeners()) {
                    activityListener.onStart();
                }
            }
        });
    }


    /**
     * Activity stop carries no payload and no state change; it is independent of
     * notifyActivitySuccess and notifyActivityFailed.
     */
    public static void notifyActivityStop() {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {

            @Override
            public void run() {
                for (ActivityListener activityListener : CallbackRegistry.getInstance().getActivityListeners()) {
                    activityListener.onStop();
                }
            }
        });
    }

    public static void notifyActivitySuccess() {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ActivityListener activityListener : CallbackRegistry.getInstance().getActivityListeners()) {
                    activityListener.onSuccess();
                }
            }
        });
    }


    /**
     * Protocol.isRunning is written on the calling thread before dispatch is queued: true only in
     * notifyProtocolStart, false on failed, stop and success.
     */
    public static void notifyProtocolFailed() {
        Protocol.isRunning = false;
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {

            @Override
            public void run() {
                for (ProtocolListener protocolListener : CallbackRegistry.getInstance().getProtocolListeners()) {
                    protocolListener.onFailed();
                }
            }
        });
    }

    /**
     * Sync failure leaves Protocol.isRunning alone; a caller needing both must also call
     * notifyProtocolFailed.
     */
    public static void notifySyncFailed() {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {

            @Override
            public void run() {
                for (SyncListener syncListener : CallbackRegistry.getInstance().getSyncListeners()) {
                    syncListener.onFailed();
                }
            }
        });
    }


    public static void notifyProtocolStart() {
        // Set before posting, so if start and stop are both called off the main thread, the
        // onStart listeners already see isRunning as false when they run.
        Protocol.isRunning = true;
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {

            @Override
            public void run() {
                for (ProtocolListener protocolListener : CallbackRegistry.getInstance().getProtocolListeners()) {
                    protocolListener.onStart();
                }
            }
        });
    }


    /**
     * If this call posts rather than runs inline, a notifyProtocolStart made before the Runnable
     * executes sets isRunning back to true, and the onStop listeners then read true.
     */
    public static void notifyProtocolStop() {
        Protocol.isRunning = false;
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {

            @Override
            public void run() {
                for (ProtocolListener protocolListener : CallbackRegistry.getInstance().getProtocolListeners()) {
                    protocolListener.onStop();
                }
            }
        });
    }

    /**
     * Success, stop and failure each clear isRunning independently, so calling success then stop
     * clears it twice and delivers both callbacks.
     */
    public static void notifyProtocolSuccess() {
        Protocol.isRunning = false;
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (ProtocolListener protocolListener : CallbackRegistry.getInstance().getProtocolListeners()) {
                    protocolListener.onSuccess();
                }
            }
        });
    }

    /**
     * Stop is a separate signal from success and failure; nothing here makes them mutually
     * exclusive.
     */
    public static void notifySyncStop() {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {

            @Override
            public void run() {
                for (SyncListener syncListener : CallbackRegistry.getInstance().getSyncListeners()) {
                    syncListener.onStop();
                }
            }
        });
    }

    /**
     * Sync success fires onSuccess only; no final onProgress value is sent with it.
     */
    public static void notifySyncSuccess() {
        CallbackRegistry.getInstance().runOnMainThread(new Runnable() {

            @Override
            public void run() {
                for (SyncListener syncListener : CallbackRegistry.getInstance().getSyncListeners()) {
                    syncListener.onSuccess();
                }
            }
        });
    }
}
