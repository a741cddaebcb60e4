package com.ralvenex.myco.telephony;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;

/**
 * Objects of this type hold the credentials necessary to register the user to the telephony system.
 */
public class VoipRegistration extends TelephonyRequest {

    /**
     * Callback used when starting a registration sequence.
     */
    public interface Callback {
        /**
         * errorCode comes from EXTRA_SIP_ERROR_CODE in the reply. It is 0 when the reply holds no
         * code.
         */
        void onRegistrationFailed(int errorCode);
        void onRegistrationSuccessful();
    }

    /**
     * Action sent to establish a SIP account registration; it contains the
     * following extras:
     * <ul>
     * <li>{@link #EXTRA_SIP_ENDPOINT_ID EXTRA_SIP_ENDPOINT_ID}</li>
     * <li>{@link #EXTRA_SIP_PASSWORD EXTRA_SIP_PASSWORD}</li>
     * <li>{@link #EXTRA_SIP_AUTH_ID EXTRA_SIP_AUTH_ID}</li>
     * </ul>
     */
    private static final String ACTION_VOIP_REGISTRATION = "com.ralvenex.myco.phonesip.action.USER_SIP_CREDENTIALS";
    /**
     * Action to remove an established registration.
     */
    private static final String ACTION_UNREGISTER_VOIP = "com.ralvenex.myco.phonesip.action.UNREGISTER";

    /**
     * Package of the VoIP module that receives the registration requests.
     */
    private static final String COMPONENT_PACKAGE = "com.ralvenex.myco.phonesip";

    /**
     * Extra key where the endpoint ID is put to send a telephony management action to the voip
     * module.
     */
    private static final String EXTRA_SIP_ENDPOINT_ID = "com.ralvenex.myco.phonesip.extra.UserSipEndpointId";

    /**
     * Extra key where the password is put to send a telephony
     * management action to Voip module.
     */
    private static final String EXTRA_SIP_PASSWORD = "com.ralvenex.myco.phonesip.extra.UserSipPassword";

    /**
     * Extra key where the auth id is put to send a telephony
     * management action to Voip module.
     */
    private static final String EXTRA_SIP_AUTH_ID = "com.ralvenex.myco.phonesip.extra.UserSipAuthId";

    /**
     * Extra key where the error code is put when provided as response to the registration action.
     */
    private static final String EXTRA_SIP_ERROR_CODE = "com.ralvenex.myco.telephony.SipErrorCode";

    /**
     * Component name used to start the service in the VoIP module that handles the VoIP
     * registration of the user.
     */
    private static final String CHANGE_CONFIGURATION_COMPONENT_SERVICE_CLASS =
            "com.ralvenex.myco.phonesip.VoipRegistrationService";

    /**
     * Each field stays null when the matching extra was absent.
     */
    private String mEndpointId;
    private String mPassword;
    private String mAuthId;

    /**
     * @param endpointId User credentials to be used by VoIP module for
     *                     telephony system log-in
     * @param password Password to be used by the VoIP module to
     *          authenticate endpoint for telephony system log-in
     * @param callback Callback receiving success or failure responses
     *
     * @return Intent used in register method
     */
    private static Intent createIntent(String endpointId,
                                       String password,
                                       @NonNull Callback callback) {
        // new Handler() binds to the calling thread's Looper, so the callback runs on that thread,
        // which must have one.
        return createIntent(endpointId, password, callback, new Handler());
    }

    /**
     * Registers the Phone onto the telephony system through the VoIP Module using the user
     * credentials provided by the callee.
     * <p>
     * In case of success, the receiver must call
     * {@link VoipRegistration#sendResultRegistrationSuccessful()}, or
     * {@link VoipRegistration#sendResultRegistrationFailed(int)} otherwise.
     * </p>
     *
     * @param context Context to be used to initialize the VoIP matter
     * @param endpointId User credentials to be used by VoIP module for
     *                     telephony system log-in
     * @param password Password to be used by the VoIP module to
     *          authenticate endpoint for telephony system log-in
     * @param callback Callback receiving success or failure responses
     */
    public static void requestRegistration(@NonNull Context context, String endpointId,
                                           String password, @NonNull Callback callback) {
        sendIntent(context, createIntent(endpointId, password, callback));
    }

    /**
     * @param credentials User credentials to be provided to VoIP module for
     *                    telephony system log-in
     * @param callback Callback receiving success or failure responses
     * @param handler The handler used to create the ResultReceiver
     *
     * @return Intent used in register method
     */
    private static Intent createIntent(@NonNull VoipCredentials credentials,
                                       @NonNull Callback callback,
                                       @NonNull Handler handler) {

        // All three extras are put even when null. A null value is still stored under its key, so
        // the receiving side reads null either way.
        Intent intent = createIntent(callback, handler);
        intent.putExtra(EXTRA_SIP_ENDPOINT_ID, credentials.getEndpointId());
        intent.putExtra(EXTRA_SIP_PASSWORD,
                credentials.getPassword());
        intent.putExtra(EXTRA_SIP_AUTH_ID,
                credentials.getAuthId());
        return intent;
    }

    /**
     * Registers the Phone onto the telephony system through the VoIP Module using the user
     * credentials provided by the callee.
     * <p>
     * In case of success, the receiver must call
     * {@link VoipRegistration#sendResultRegistrationSuccessful()}, or
     * {@link VoipRegistration#sendResultRegistrationFailed(int)} otherwise.
     * </p>
     *
     * @param context Context to be used to initialize the VoIP matter
     * @param credentials User credentials to be provided to VoIP module for
     *                    telephony system log-in
     * @param callback Callback receiving success or failure responses
     */
    public static void requestRegistration(@NonNull Context context,
                                           @NonNull VoipCredentials credentials,
                                           @NonNull Callback callback) {
        // Uses a Handler bound to the calling thread's Looper, so the callback runs on that
        // thread.
        sendIntent(context, createIntent(credentials, callback, new Handler()));
    }

    /**
     * Registers the Phone onto the telephony system through the VoIP Module using the user
     * credentials provided by the callee.
     * <p>
     * In case of success, the receiver must call
     * {@link VoipRegistration#sendResultRegistrationSuccessful()}, or
     * {@link VoipRegistration#sendResultRegistrationFailed(int)} otherwise.
     * </p>
     *
     * @param context Context to be used to initialize the VoIP matter
     * @param endpointId User credentials to be used by VoIP module for
     *                     telephony system log-in
     * @param password Password to be used by the VoIP module to
     *          authenticate endpoint for telephony system log-in
     * @param callback Callback receiving success or failure responses
     * @param handler The handler used to create the ResultReceiver
     */
    public static void requestRegistration(@NonNull Context context,
                                           String endpointId,
                                           String password,
                                           @NonNull Callback callback,
                                           @NonNull Handler handler) {
        sendIntent(context, createIntent(endpointId, password, callback, handler));
    }

    /**
     * Registers the Phone onto the telephony system through the VoIP Module using the user
     * credentials provided by the callee.
     * <p>
     * In case of success, the receiver must call
     * {@link VoipRegistration#sendResultRegistrationSuccessful()}, or
     * {@link VoipRegistration#sendResultRegistrationFailed(int)} otherwise.
     * </p>
     *
     * @param context Context to be used to initialize the VoIP matter
     * @param credentials User credentials to be provided to VoIP module for
     *                    telephony system log-in
     * @param callback Callback receiving success or failure responses
     * @param handler The handler used to create the ResultReceiver
     */
    public static void requestRegistration(@NonNull Context context,
                                           @NonNull VoipCredentials credentials,
                                           @NonNull Callback callback,
                                           @NonNull Handler handler) {
        sendIntent(context, createIntent(credentials, callback, handler));
    }

    /**
     * Creates a registration intent carrying the endpoint ID and the password.
     *
     * @param endpointId User credentials to be used by VoIP module for telephony system log-in
     * @param password Password to be used by the VoIP module to authenticate endpoint for telephony system log-in
     * @param callback Callback receiving success or failure responses
     * @param handler The handler used to create the ResultReceiver
     *
     * @return Intent used in register method
     */
    private static Intent createIntent(String endpointId,
                                       String password,
                                       @NonNull Callback callback,
                                       @NonNull Handler handler) {
        // No auth ID extra is added, so the rebuilt request reports a null auth ID.
        Intent intent = createIntent(callback, handler);
        intent.putExtra(EXTRA_SIP_ENDPOINT_ID, endpointId);
        intent.putExtra(EXTRA_SIP_PASSWORD, password);
        return intent;
    }

    /**
     * Creates a registration intent carrying the result receiver.
     *
     * @param callback Callback receiving success or failure responses
     * @param handler the handler used to create the ResultReceiver
     *
     * @return Intent used to request a registration
     */
    private static Intent createIntent(@NonNull Callback callback,
                                       @NonNull Handler handler) {
        // Creates the intent with the action and the destination set.
        final Intent intent = new Intent(ACTION_VOIP_REGISTRATION);
        // The action is always ACTION_VOIP_REGISTRATION. unregister builds its own intent without
        // this receiver.
        final Bundle extras = new Bundle();

        // Any result code other than ResultStatus.OK counts as a failure, and its error code is
        // read from the reply bundle.
        ResultReceiver receiver = new ResultReceiver(handler) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);

                if (callback == null) {
                    return;
                }

                if (ResultStatus.OK == resultCode) {
                    callback.onRegistrationSuccessful();
                } else {
                    int errorCode = getSipErrorCodeFromBundle(resultData);
                    callback.onRegistrationFailed(errorCode);
                }
            }
        };

        extras.putParcelable(TelephonyRequest.EXTRA_RESULT_RECEIVER, receiver);
        intent.putExtras(extras);
        // Limits delivery to the VoIP module's package.
        intent.setPackage(COMPONENT_PACKAGE);

        return intent;
    }

    /**
     * Creates the request from the received extras; see {@link #createFromIntent(Intent)}.
     */
    public VoipRegistration(Bundle extras) {
        // Missing keys leave the field null. The constructor also accepts extras of the unregister
        // action, whose intents carry none of these keys.
        if (extras.containsKey(EXTRA_SIP_ENDPOINT_ID)) {
            mEndpointId = extras.getString(EXTRA_SIP_ENDPOINT_ID);
        }

        if (extras.containsKey(EXTRA_SIP_PASSWORD)) {
            mPassword = extras.getString(EXTRA_SIP_PASSWORD);
        }

        if (extras.containsKey(EXTRA_SIP_AUTH_ID)) {
            mAuthId = extras.getString(EXTRA_SIP_AUTH_ID);
        }
    }

    /**
     * @return IntentFilter an intent filter corresponding to the ACTION_VOIP_REGISTRATION and
     * ACTION_UNREGISTER_VOIP actions to register a user or to remove an
     * established registration
     */
    public static IntentFilter getIntentFilter() {
        // A receiver registered with this filter gets both actions. isRegistrationRequest tells
        // them apart.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_VOIP_REGISTRATION);
        intentFilter.addAction(ACTION_UNREGISTER_VOIP);
        return intentFilter;
    }

    /**
     * @param extras A bundle sent as response of a registration process
     *
     * @return An integer representing an error code of SIP specifications
     */
    private static int getSipErrorCodeFromBundle(@NonNull final Bundle extras) {
        // Bundle.getInt returns 0 when the key is absent. SIP status codes are three-digit, so 0
        // cannot be mistaken for one.
        return extras.getInt(EXTRA_SIP_ERROR_CODE);
    }

    /**
     * @param action The intent action
     *
     * @return True if the given action is to register a user to telephony server, false otherwise
     */
    public static boolean isRegistrationRequest(final String action) {
        return ACTION_VOIP_REGISTRATION.equals(action);
    }

    /**
     * @param action The intent action
     *
     * @return True if the given action is to register or remove a registration, false otherwise
     */
    public static boolean matchIntentAction(final String action) {
        // Covers both actions, so createFromIntent builds a VoipRegistration for unregister
        // intents too. isRegistrationRequest matches registration only.
        return ACTION_VOIP_REGISTRATION.equals(action) || ACTION_UNREGISTER_VOIP.equals(action);
    }

    /*
     * Tries to start the registration service; falls back to a broadcast if it cannot be started.
     */
    private static void sendIntent(@NonNull Context context, @NonNull Intent intent) {
        // The copy keeps the action, package and extras, including any ResultReceiver, so the same
        // receiver replies whichever path delivers it. Only the copy gets the explicit class name,
        // so the broadcast stays package-targeted.
        Intent serviceIntent = new Intent(intent);
        serviceIntent.setClassName(COMPONENT_PACKAGE,
                                   CHANGE_CONFIGURATION_COMPONENT_SERVICE_CLASS);

        // startService returns null when the service is not found, and only then is the broadcast
        // sent. Exceptions from startService, such as background start limits on newer Android
        // versions, are not caught here and reach the caller.
        if (context.startService(serviceIntent) == null) {
            context.sendBroadcast(intent);
        }
    }

    /**
     * Forces the unregistration of the user from the telephony system.
     * @param context a calling context used to start the unregistration process
     */
    public static void unregister(@NonNull final Context context) {
        // This intent has no extras and no ResultReceiver, so no result comes back to the caller.
        final Intent intent = new Intent(ACTION_UNREGISTER_VOIP);
        intent.setPackage(COMPONENT_PACKAGE);
        sendIntent(context, intent);
    }

    /**
     * Getter for authentication id.
     *
     * @return The authentication id, null if this field is not set
     */
    public String getAuthId() {
        return mAuthId;
    }

    /**
     * Getter for the endpoint ID.
     *
     * @return The endpoint ID
     */
    public String getEndpointId() {
        return mEndpointId;
    }

    /**
     * Getter for password.
     *
     * @return The password
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * Notifies the receiver of the request has failed.
     *
     * @param errorCode An integer representing an error code of SIP specifications
     */
    public void sendResultRegistrationFailed(int errorCode) {
        Bundle extras = new Bundle();
        // The requester's callback reads this key to pass the code to onRegistrationFailed.
        extras.putInt(EXTRA_SIP_ERROR_CODE, errorCode);
        sendResponseToReceiver(ResultStatus.FAILURE, extras);
    }

    /**
     * Notifies the receiver of the requester has been processed sucessfully.
     */
    public void sendResultRegistrationSuccessful() {
        // No bundle is sent, and the success path on the requester side reads none.
        sendResponseToReceiver(ResultStatus.OK);
    }

}
