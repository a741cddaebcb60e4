package com.ralvenex.myco.location;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import androidx.annotation.NonNull;

/**
 * A {@link LocationManager} offers retrieval of the locations around an Ascom device.
 *
 * The locations can be obtained by sending a {@code GetLocationsRequest} broadcast Intent.
 * The initiating application will receive a {@link LocationList} in the LocationList callback.
 */
public final class LocationManager {

    /**
     * Declaration of the permission that a requester must have to get a {@link LocationList}
     * by sending a {@link GetLocationsRequest} broadcast.
     */
    static final String BROADCAST_LOCATION_REQUEST_PERMISSION =
            "com.ralvenex.myco.location.permission.BROADCAST_LOCATION_REQUEST";

    /**
     * Package of the location manager application.
     */
    static final String LOCATION_MANAGER_PACKAGE = "com.ralvenex.myco.locationmanager";

    /**
     * Start an asynchronous request to receive all the current locations. When the request
     * has been received the {@code LocationListener} object passed to this method will get its
     * {@link LocationListener#onLocationsUpdate
     * LocationListener.onLocationsUpdate(LocationList)} method called.
     * <p>
     * @param context the context of the calling application, which must have the
     * BROADCAST_LOCATION_REQUEST permission. Also, needs to be live during the callback.
     * @param listener object that is notified about location changes
     */
    public static void getLocations(
            @NonNull Context context,
            @NonNull LocationListener listener) {
        // With this overload the callback runs on the main thread of the given context.
        getLocations(context, listener, new Handler(context.getMainLooper()));
    }

    /**
     * See {@link #getLocations(Context, LocationListener)}.
     *
     * @param context the context of the calling application, which must have the
     * BROADCAST_LOCATION_REQUEST permission. Also, needs to be live during the callback.
     * @param listener object that is notified about location changes
     * @param handler the callback method will be executed in that handler
     */
    public static void getLocations(
            @NonNull Context context,
            @NonNull LocationListener listener,
            @NonNull Handler handler) {
        // Each call creates its own result receiver, so every request has its own reply channel to
        // this listener.
        Intent getLocationsRequest =
                GetLocationsRequest.createIntent(listener, handler);
        // The permission applies to receivers: only a receiver that holds it gets the request. If
        // nothing replies, the listener is never called.
        context.sendBroadcast(getLocationsRequest, BROADCAST_LOCATION_REQUEST_PERMISSION);
    }

    /**
     * This class cannot be instantiated, all of its methods are static.
     */
    private LocationManager() {}

}
