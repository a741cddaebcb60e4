package com.ralvenex.myco.telephony;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * Request to obtain the list of the device's telephony identifiers.
 */
public class TelephonyIdentifiers extends TelephonyRequest {

    /**
     * Interface for the receiver of the response.
     */
    public interface Callback {
        void onGetTelephonyIdentifiersFailed();
        void onGetTelephonyIdentifiersSuccessful(List<TelephonyIdentifier> identifiers);
    }

    static final String ACTION_GET_TELEPHONY_IDENTIFIERS =
            "com.android.dialer.action.GET_TELEPHONY_IDENTIFIERS";
    public static final String COMPONENT_SERVICE_CLASS =
            "com.ralvenex.myco.telephony.AscomDialerService";

    /**
     * Extra key used to identify a list of telephony identifiers.
     */
    private static final String EXTRA_TELEPHONY_IDENTIFIERS_LIST =
            "com.ralvenex.myco.telephony.telephonyIdentifiersList";

    /**
     * Obtains the list of the device's telephony identifiers.
     *
     * @param context The context used to send broadcast
     * @param cb      The receiver of the response
     */
    @RequiresPermission("android.permission.READ_PHONE_STATE")
    public static void getAll(@NonNull Context context, @NonNull Callback cb) {
        // new Handler() binds to the calling thread's Looper, so the callback runs on that thread,
        // which must have one. Unlike CallLog, this always uses a plain broadcast.
        context.sendBroadcast(createIntent(cb, new Handler(), context));
    }

    /**
     * Request to obtain the list of the device's telephony identifiers.
     *
     * @param context The context used to send broadcast
     * @param cb      The receiver of the response
     * @param handler The handler used to create the ResultReceiver
     */
    @RequiresPermission("android.permission.READ_PHONE_STATE")
    public static void getAll(@NonNull Context context,
                              @NonNull Callback cb,
                              @NonNull Handler handler) {
        context.sendBroadcast(createIntent(cb, handler, context));
    }

    /**
     * Creates the request from the received extras; see {@link #createFromIntent(Intent)}.
     */
    public TelephonyIdentifiers(Bundle extras) {
    }

    /**
     * Used by the message producer to create an intent.
     */
    public static Intent createIntent(@NonNull Callback cb,
                                      @NonNull Handler handler,
                                      @NonNull Context context) {
        Intent intent = new Intent(ACTION_GET_TELEPHONY_IDENTIFIERS);
        Bundle extras = new Bundle();

        ResultReceiver receiver = new ResultReceiver(handler) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);

                if (cb == null) {
                    return;
                }

                // On OK the list is read from the result bundle. Any other code is a failure and
                // carries no list.
                if (ResultStatus.OK == resultCode) {
                    // Null when the reply holds no list under EXTRA_TELEPHONY_IDENTIFIERS_LIST.
                    List<TelephonyIdentifier> list = getTelephonyIdentifierList(resultData);
                    cb.onGetTelephonyIdentifiersSuccessful(list);
                } else {
                    cb.onGetTelephonyIdentifiersFailed();
                }
            }
        };

        extras.putParcelable(TelephonyRequest.EXTRA_RESULT_RECEIVER, receiver);
        intent.putExtras(extras);
        // Limits delivery to the package PackageResolver reports.
        intent.setPackage(PackageResolver.getTargetPackageName());
        return intent;
    }

    private static List<TelephonyIdentifier> getTelephonyIdentifierList(@NonNull final Bundle extras) {
        // Unparcelling a custom Parcelable needs a class loader that can see TelephonyIdentifier.
        // Without it the read can fail with BadParcelableException.
        extras.setClassLoader(TelephonyIdentifier.class.getClassLoader());
        return extras.getParcelableArrayList(EXTRA_TELEPHONY_IDENTIFIERS_LIST);
    }

    /**
     * @return True if the intent action is to obtain telephony identifiers, false otherwise
     */
    public static boolean matchIntentAction(String action) {
        return ACTION_GET_TELEPHONY_IDENTIFIERS.equals(action);
    }

    /**
     * Notifies the receiver of the request has failed.
     */
    public void sendResultGetAllFailed() {
        sendResponseToReceiver(ResultStatus.FAILURE);
    }

    /**
     * Notifies the receiver of the requester has been processed successfully.
     *
     * @param identifiers The list of telephony identifiers
     */
    public void sendResultGetAllSuccessful(@NonNull List<TelephonyIdentifier> identifiers) {
        Bundle data = new Bundle();
        // putParcelableArrayList takes an ArrayList, so the given list is copied. An empty list is
        // sent as an empty list.
        data.putParcelableArrayList(EXTRA_TELEPHONY_IDENTIFIERS_LIST,
                                    new ArrayList<>(identifiers));

        sendResponseToReceiver(ResultStatus.OK, data);
    }

}
