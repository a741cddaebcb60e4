package com.ralvenex.myco.location;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link LocationSubscriptionManager} offers subscription for location updates when the location
 * of a person changes and clients can be notified about this.
 *
 * {@code register(listener)} can be used to start the subscription.
 * {@code unregister(listener)} can be used to stop the subscription.
 *
 * Example:
 * {@code
 * LocationSubscriptionManager mgr = LocationSubscriptionManager.createInstance(getContext());
 * mgr.register(listener);
 * ...
 * mgr.unregister(listener);
 * }
 *
 */
public final class LocationSubscriptionManager {

    private static final String LOG_TAG = "LocationSubscriptionMgr";

    static final String ACTION_LOCATION_UPDATED_BROADCAST =
            "com.ralvenex.myco.location.action.LOCATION_UPDATED_BROADCAST";

    /**
     * Declaration of the permission that a requester must have to get {@link LocationList}
     * by requesting subscription for location updates.
     */
    private static final String BROADCAST_LOCATION_UPDATED_PERMISSION =
            "com.ralvenex.myco.location.permission.SEND_BROADCAST_LOCATIONS";

    /**
     * Declaration of the permission that a requester must have to get {@link LocationList}
     * by requesting broadcasting of location updates from the LocationManager.
     */
    static final String ACCESS_LOCATIONS_PERMISSION =
            "com.ralvenex.myco.location.permission.ACCESS_LOCATIONS";

    /**
     * A broadcast Intent receiver object that registered itself to get notified when a location
     * is updated.
     */
    public final class LocationUpdateReceiver extends BroadcastReceiver {
        private LocationUpdateReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (ACTION_LOCATION_UPDATED_BROADCAST.equals(action)) {
                // The extras are the LocationList bundle put in by
                // sendLocationUpdatedBroadcastToUsers; an intent without extras is dropped.
                Bundle locations = intent.getExtras();

                if (locations != null) {
                    // Parsing and notifying are posted to mHandler, so listeners always run on
                    // that handler's thread and only after onReceive has returned.
                    mHandler.post(() -> {
                        LocationList locationList = new LocationList(locations);
                        LocationSubscriptionManager.this.notifyListeners(locationList);
                    });
                }
            }
        }
    }

    private final Context mContext;
    private final List<LocationListener> mListeners = new ArrayList<>();
    private final LocationUpdateReceiver mReceiver;
    private final Handler mHandler;


    private LocationSubscriptionManager(@NonNull Context context) {
        mReceiver = new LocationUpdateReceiver();
        mContext = context;
        mHandler = new Handler(context.getMainLooper());
    }

    private LocationSubscriptionManager(@NonNull Context context, @NonNull Handler handler) {
        mReceiver = new LocationUpdateReceiver();
        mContext = context;
        mHandler = handler;
    }

    public static LocationSubscriptionManager createInstance(@NonNull Context context) {
        // The application context is kept so that the manager and its registered receiver do not
        // hold on to an Activity.
        Context applicationContext = context.getApplicationContext();
        return new LocationSubscriptionManager(applicationContext);
    }

    public static LocationSubscriptionManager createInstance(@NonNull Context context, @NonNull Handler handler) {
        Context applicationContext = context.getApplicationContext();
        return new LocationSubscriptionManager(applicationContext, handler);
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private void startLocationSubscription() {
        IntentFilter intentFilter = new IntentFilter(ACTION_LOCATION_UPDATED_BROADCAST);

        // The receiver must be exported because the updates come from another package; from API 33
        // on this is passed as an explicit flag. The permission limits delivery to senders holding
        // BROADCAST_LOCATION_UPDATED_PERMISSION.
        if (Build.VERSION.SDK_INT >= 33) {
            mContext.registerReceiver(mReceiver, intentFilter, BROADCAST_LOCATION_UPDATED_PERMISSION, mHandler, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mReceiver, intentFilter, BROADCAST_LOCATION_UPDATED_PERMISSION, mHandler);
        }

        // The receiver is registered before the subscribe request goes out, so updates that answer
        // the request have a receiver waiting.
        Intent subscribeIntent = GetLocationUpdatesRequest.createIntent(true, mContext.getPackageName());
        mContext.sendBroadcast(subscribeIntent, LocationManager.BROADCAST_LOCATION_REQUEST_PERMISSION);
    }

    private void stopLocationSubscription() {
        try {
            Intent unsubscribeIntent = GetLocationUpdatesRequest.createIntent(false, mContext.getPackageName());
            // The unsubscribe request goes out before unregisterReceiver, so it is sent even when
            // unregistering then throws.
            mContext.sendBroadcast(unsubscribeIntent, LocationManager.BROADCAST_LOCATION_REQUEST_PERMISSION);

            mContext.unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException ignored) {
            // unregisterReceiver throws an IllegalArgumentException if the receiver is not registered
        }
    }

    /**
     * Notify all listeners about location updates..
     * @param locationList the updated locations.
     */
    public void notifyListeners(@NonNull LocationList locationList) {
        LocationListener[] listeners = null;

        // The listeners are copied under the lock and called outside it. A listener can therefore
        // register or unregister from its callback without blocking and without changing the array
        // being walked.
        synchronized (mListeners) {
            int count = mListeners.size();
            if (count > 0) {
                listeners = mListeners.toArray(new LocationListener[count]);
            }
        }

        if (listeners != null) {
            final int N = listeners.length;
            for (int i = 0; i < N; i++) {
                LocationListener listener = listeners[i];
                try {
                    listener.onLocationsUpdate(locationList);
                } catch (Exception ignored) {
                    // a failing listener must not keep the others from being notified
                }
            }
        }
    }

    @AnyThread
    public void register(@NonNull LocationListener listener) {
        synchronized (mListeners) {
            // Read before adding, so only the first listener starts the subscription. A duplicate
            // is stored once.
            boolean start = mListeners.isEmpty();
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
            if (start) {
                startLocationSubscription();
            }
        }
    }

    @AnyThread
    public void unregister(@NonNull LocationListener listener) {
        synchronized (mListeners) {
            // When this leaves the list empty the subscription is stopped. That also happens if
            // the listener was never registered and the list was already empty.
            mListeners.remove(listener);
            if (mListeners.isEmpty()) {
                stopLocationSubscription();
            }
        }
    }

    @RequiresPermission("android.permission.INTERACT_ACROSS_USERS")
    public void sendLocationUpdatedBroadcastToUsers(@NonNull LocationList locationList, @NonNull List<UserHandle> users) {
        Intent intent = new Intent(ACTION_LOCATION_UPDATED_BROADCAST);
        // One intent is built and then sent to each user in turn. Only receivers holding
        // ACCESS_LOCATIONS_PERMISSION get it, and an empty user list sends nothing.
        intent.putExtras(locationList.toBundle());

        for (UserHandle userHandle : users) {
            mContext.sendBroadcastAsUser(intent, userHandle, ACCESS_LOCATIONS_PERMISSION);
        }
    }

}
