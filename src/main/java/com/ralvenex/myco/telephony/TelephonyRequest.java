package com.ralvenex.myco.telephony;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * Base of the requests rebuilt on the receiving side. It holds the ResultReceiver used to reply to
 * the sender.
 */
abstract class TelephonyRequest {

    /**
     * Utility class used to provide the success/failed return code for
     * {@link ResultReceiver#onReceiveResult(int, Bundle)}.
     */
    public static final class ResultStatus {
        /* package-private */ static final int FAILURE = 0;
        /* package-private */ static final int OK = 1;
    }

    /**
     * Used for logging
     */
    static final String LOG_TAG = "TelephonyRequest";

    /**
     * Extra key used to identify the provided {@link ResultReceiver}.
     */
    static final String EXTRA_RESULT_RECEIVER = "com.ralvenex.myco.telephony.ResultReceiver";
    /**
     * An instance used to notify the receiver of the request status.
     */
    private ResultReceiver mReceiver;

    public TelephonyRequest() {
    }

    /**
     * Does nothing when no receiver is set, so the reply is dropped.
     */
    public void sendResponseToReceiver(int resultCode) {
        if (mReceiver != null) {
            mReceiver.send(resultCode, null);
        }
    }

    public void sendResponseToReceiver(int resultCode, Bundle data) {
        if (mReceiver != null) {
            mReceiver.send(resultCode, data);
        }
    }

    /**
     * Creates an actual {@link TelephonyRequest} from the received intent. Returns null if the
     * required data to reply back to the sender is missing, or if the provided intent is not the
     * one expected.
     * <p>
     * A {@link android.os.ResultReceiver ResultReceiver} must be contained in the intent's extras.
     * The result receiver is used to notify the requester in case the request has been processed
     * successfully or not.
     * </p>
     * Its intent's action may be:
     * <ul>
     * <li>a {@link VoipRegistration} action to register or unregister a user to the telephony
     * system;</li>
     * <li>{@link CallLog#ACTION_CLEAR_CALL_LOG ACTION_CLEAR_CALL_LOG} to clear the call log;</li>
     * <li>{@link TelephonyIdentifiers#ACTION_GET_TELEPHONY_IDENTIFIERS
     * ACTION_GET_TELEPHONY_IDENTIFIERS}
     * to obtain the list of the telephony identifiers.</li>
     * </ul>
     *
     * @param intent The received intent
     *
     * @return The corresponding {@link TelephonyRequest} object, null if the intent is invalid, no
     * matter its action
     */
    public static TelephonyRequest createFromIntent(Intent intent) {
        // A null intent or missing extras yield null before the action is looked at, since a valid
        // request always carries the receiver in its extras.
        if (intent == null) {
            return null;
        }

        final Bundle extras = intent.getExtras();

        if (extras == null) {
            return null;
        }

        final String action = intent.getAction();
        TelephonyRequest request = null;

        // Unknown actions leave request null, and null is returned.
        if (VoipRegistration.matchIntentAction(action)) {
            request = new VoipRegistration(extras);
        } else if (CallLog.matchIntentAction(action)) {
            request = new CallLog(extras);
        } else if (TelephonyIdentifiers.matchIntentAction(action)) {
            request = new TelephonyIdentifiers(extras);
        }

        if (request != null) {
            // The request is built before this check and discarded when the receiver is missing.
            // So a request without a way to reply is never returned.
            ResultReceiver receiver = extras.getParcelable(EXTRA_RESULT_RECEIVER);

            if (receiver == null) {
                return null;
            }

            request.setReceiver(receiver);
        }

        return request;
    }

    /**
     * Sets the receiver to be used to return the operation result to the sender.
     *
     * @param receiver An instance of ResultReceiver
     */
    public void setReceiver(ResultReceiver receiver) {
        mReceiver = receiver;
    }

}
