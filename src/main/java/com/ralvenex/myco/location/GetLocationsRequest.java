package com.ralvenex.myco.location;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;

/**
 * Private class from a {@link GetLocationsRequest} broadcast is constructed. It can be used to
 * invoke the LocationListener's onLocationsUpdate.
 */
class GetLocationsRequest {

    /**
     * Intent action to be used to construct a {@link GetLocationsRequest} to receive the
     * {@link LocationManager}s broadcast with locations.
     */
    static final String ACTION_GET_LOCATIONS =
            "com.ralvenex.myco.location.action.GET_LOCATIONS";

    /**
     * Intent Bundle extra used to provide a result receiver for a
     * {@link GetLocationsRequest} broadcast.
     */
    private static final String EXTRA_RESULT_RECEIVER =
            "com.ralvenex.myco.location.extra.ResultReceiver";

    /**
     * Log classifier debugging information.
     */
    private static final String LOG_TAG = "GetLocationsRequest";

    private final ResultReceiver mReceiver;

    /**
     * Constructs a {@link GetLocationsRequest}.
     */
    public GetLocationsRequest(Bundle bundle) {
        // Null when the bundle carries no receiver; sendResult then sends nothing and returns
        // false.
        mReceiver = bundle.getParcelable(EXTRA_RESULT_RECEIVER);
    }

    /**
     * Constructs an Intent to send a {@link GetLocationsRequest} broadcast
     * @param aListener - object to be notified about location changes
     * @return the constructed Intent
     */
    public static Intent createIntent(@NonNull LocationListener aListener, @NonNull Handler handler) {
        Intent intent = new Intent(ACTION_GET_LOCATIONS);
        // From API 30 the request is addressed only to the location manager package; on older
        // versions any receiver of the action can get it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            intent.setPackage(LocationManager.LOCATION_MANAGER_PACKAGE);
        }

        Bundle bundle = new Bundle();
        // The receiver is parcelled into the intent. When the other side calls send, the call
        // comes back to this process and runs on the given handler.
        ResultReceiver resultReceiver = new ResultReceiver(handler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // Result code 1 is the code sendResult uses; any other code is ignored and the
                // listener is not called.
                if(1 == resultCode) {
                    aListener.onLocationsUpdate(new LocationList(resultData));
                }
            }
        };
        bundle.putParcelable(EXTRA_RESULT_RECEIVER, resultReceiver);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Send result back to the requester.
     * @param locations - The locations which will be passed as result to the requester.
     * @return true if request was successfully sent back to the requester.
     */
    public boolean sendResult(@NonNull LocationList locations) {
        if (mReceiver != null) {
            mReceiver.send(1, locations.toBundle());
        }
        return (mReceiver != null);
    }

}
