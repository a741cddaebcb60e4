package com.ralvenex.myco.telephony;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;

/**
 * Request to clear the call log. The caller sends the action to the target package. The receiving
 * side rebuilds the request with createFromIntent and answers through the ResultReceiver in the
 * extras.
 */
public class CallLog extends TelephonyRequest {

    /*
     * Interface for the receiver of the response.
     */
    public interface Callback {
        void onClearCallLogFailed();
        void onClearCallLogSuccessful();
    }

    static final String ACTION_CLEAR_CALL_LOG = "com.android.dialer.action.CLEAR_CALL_LOGS";
    static final String COMPONENT_SERVICE_CLASS = "com.ralvenex.myco.telephony.AscomDialerService";

    /**
     * Request to clear the call log.
     *
     * @param context  The context used to send broadcast
     * @param cb The object to receive success or failure responses
     */
    public static void clear(@NonNull Context context, @NonNull Callback cb) {
        // Either way the answer travels through the ResultReceiver, not through the broadcast
        // result, so only the delivery mode differs.
        if (PackageResolver.is12plus()) {
            // new Handler() binds to the calling thread's Looper, so the callback runs on that
            // thread, which must have one.
            context.sendBroadcast(createIntent(cb, new Handler(), context));
        } else {
            context.sendOrderedBroadcast(createIntent(cb, new Handler(), context), null);
        }
    }

    /**
     * Request to clear the call log.
     *
     * @param context  The context used to send broadcast
     * @param cb The object to receive success or failure responses
     * @param handler The handler used to create the ResultReceiver
     */
    public static void clear(@NonNull Context context,
                             @NonNull Callback cb,
                             @NonNull Handler handler) {
        if (PackageResolver.is12plus()) {
            context.sendBroadcast(createIntent(cb, handler, context));
        } else {
            context.sendOrderedBroadcast(createIntent(cb, handler, context), null);
        }
    }

    /**
     * Creates the request from the received extras; see {@link #createFromIntent(Intent)}.
     */
    public CallLog(Bundle extras) {
    }

    private static Intent createIntent(@NonNull Callback cb,
                                       @NonNull Handler handler,
                                       @NonNull Context context) {
        Intent intent = new Intent(ACTION_CLEAR_CALL_LOG);
        Bundle extras = new Bundle();

        // Any result code other than ResultStatus.OK is reported as a failure.
        ResultReceiver receiver = new ResultReceiver(handler) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);

                if (cb == null) {
                    return;
                }

                if (ResultStatus.OK == resultCode) {
                    cb.onClearCallLogSuccessful();
                } else {
                    cb.onClearCallLogFailed();
                }
            }
        };

        extras.putParcelable(TelephonyRequest.EXTRA_RESULT_RECEIVER, receiver);
        intent.putExtras(extras);
        // Limits delivery to the package PackageResolver reports.
        intent.setPackage(PackageResolver.getTargetPackageName());
        return intent;
    }

    /**
     * @return True if the intent action is to clear the call log, false otherwise
     */
    public static boolean matchIntentAction(String action) {
        return ACTION_CLEAR_CALL_LOG.equals(action);
    }

    /**
     * Notifies the receiver of the request has failed.
     */
    public void sendResultClearCallLogFailed() {
        sendResponseToReceiver(ResultStatus.FAILURE);
    }

    /**
     * Notifies the receiver of the request has been processed successfully.
     */
    public void sendResultClearCallLogSuccessful() {
        sendResponseToReceiver(ResultStatus.OK);
    }

}
