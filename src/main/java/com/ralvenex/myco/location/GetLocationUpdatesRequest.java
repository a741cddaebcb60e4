/*
 * Builds the broadcast that subscribes a package to location updates or unsubscribes it, carrying
 * the subscribe flag and the package name.
 */
package com.ralvenex.myco.location;

import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;

/**
 * Request to subscribe to or unsubscribe from the location updated broadcasts.
 */
class GetLocationUpdatesRequest {

    static final String ACTION_GET_LOCATION_UPDATES =
            "com.ralvenex.myco.location.action.GET_LOCATION_UPDATES";

    static final String EXTRA_SUBSCRIBE = "com.ralvenex.myco.location.extra.SUBSCRIBE";

    static final String EXTRA_PACKAGE_NAME = "com.ralvenex.myco.location.extra.PACKAGE_NAME";

    private GetLocationUpdatesRequest() {
    }

    static Intent createIntent(boolean subscribe, @NonNull String packageName) {
        Intent intent = new Intent(ACTION_GET_LOCATION_UPDATES);
        // The intent is made explicit to the location manager package only above Android 10. On
        // Android 10 and below it stays implicit.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            intent.setPackage(LocationManager.LOCATION_MANAGER_PACKAGE);
        }
        intent.putExtra(EXTRA_SUBSCRIBE, subscribe);
        // Names the package whose subscription the flag turns on or off.
        intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
        return intent;
    }
}
