package com.ralvenex.myco.profile;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.ralvenex.myco.support.AscomSupport;

/**
 * Register for Profile activation/deactivation notifications.
 * <p>
 * To register, create an instance of {@link ProfileSubscriptionManager} and call
 * {@link #registerProfileReceiver(ProfileChangeReceiver)} with a {@link ProfileChangeReceiver}.
 */
@SuppressWarnings("WeakerAccess")
public final class ProfileSubscriptionManager {

    static final String LOG_TAG = "Profile";

    /**
     * Broadcast when a Profile is activated or deactivated.
     */
    static final String ACTION_PROFILE_CHANGED =
            "com.ralvenex.myco.profile.action.PROFILE_CHANGED";

    /**
     * The action to request the active profile.
     * <p>
     * The response will be sent to the intent's result receiver, with a bundle containing the
     * active profile. If no profile is active, the result code is 0 and no profile is included.
     * <p>
     * You can also optionally pass a {@link Handler} to the
     * {@link #getActiveProfile(ProfileReceiver, Handler)} method, if you wish to have full control
     * over the thread context where the receiver executes.
     */
    static final String ACTION_GET_ACTIVE_PROFILE =
            "com.ralvenex.myco.profile.action.GET_ACTIVE_PROFILE";

    /**
     * Intent extra used to pass the {@link ResultReceiver} to receive the returned response for
     * {@link #ACTION_GET_ACTIVE_PROFILE}.
     */
    static final String EXTRA_ACTIVE_PROFILE_RESULT_RECEIVER =
            "active_profile_result_receiver";

    /**
     * Profile Manager application ID.
     */
    private static final String PROFILE_MANAGER_PACKAGE = "com.ralvenex.myco.settings";

    /**
     * Permission required to send the {@link #ACTION_PROFILE_CHANGED} broadcast.
     */
    static final String PERMISSION_BROADCAST_PROFILE_CHANGED =
            "com.ralvenex.myco.permission.BROADCAST_PROFILE_CHANGE";

    /**
     * Extra key, with value of type {@link Profile}.
     */
    static final String EXTRA_PROFILE = "profile";

    /**
     * Extra key, with value of type Integer.
     * <p>
     * 1 represents "Activated", and 0 represents "Deactivated".
     */
    static final String EXTRA_PROFILE_STATE = "state";

    @NonNull
    private final Context mContext;

    public ProfileSubscriptionManager(@NonNull Context context) {
        mContext = context;
    }

    /**
     * Receives the active profile.
     *
     * @see #getActiveProfile(ProfileReceiver)
     */
    public interface ProfileReceiver {
        /**
         * @param profile the active profile or null if no profile is active
         */
        void onGetProfile(@Nullable Profile profile);
    }

    /**
     * Returns the active {@link Profile}, if found, to the caller via {@link ProfileReceiver}.
     *
     * @param profileReceiver the receiver of the active profile
     * @see #getActiveProfile(ProfileReceiver, Handler)
     */
    public void getActiveProfile(@NonNull ProfileReceiver profileReceiver) {
        getActiveProfile(profileReceiver, null);
    }

    /**
     * Returns the active {@link Profile}, if found, to the caller via {@link ProfileReceiver}.
     * <p>
     * If a handler is provided, it will dispatch the {@link ProfileReceiver#onGetProfile} on the
     * {@link Handler}'s thread. Otherwise, the {@link ProfileReceiver#onGetProfile} will be called
     * on the main thread.
     *
     * @param profileReceiver the receiver of the active profile
     * @param handler         the handler or null
     */
    public void getActiveProfile(
            @NonNull ProfileReceiver profileReceiver, @Nullable Handler handler) {
        final Intent getActiveProfileIntent =
                new Intent(ACTION_GET_ACTIVE_PROFILE);
        // Restricts delivery to the profile manager application, so only it can answer the
        // request.
        getActiveProfileIntent.setPackage(PROFILE_MANAGER_PACKAGE);

        // Without a handler, both the reply and the fallback null arrive on the main thread.
        if (null == handler) {
            handler = new Handler(Looper.getMainLooper());
        }

        // Both the platform check and the AscomSupport API level check must pass; otherwise
        // nothing is broadcast and the receiver gets null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || AscomSupport.Api.getLevel(mContext) < 10) {
            // Posted rather than called directly, so onGetProfile always runs on the handler's
            // thread and never inside this call.
            handler.post(() -> profileReceiver.onGetProfile(null));
        } else {
            // The recipient answers through this receiver. On this path this method itself never
            // calls onGetProfile, so the callback depends on the recipient calling send.
            getActiveProfileIntent.putExtra(
                    EXTRA_ACTIVE_PROFILE_RESULT_RECEIVER,
                    new ActiveProfileResultReceiver(handler, profileReceiver));
            // Only receivers holding PERMISSION_BROADCAST_PROFILE_CHANGED get this broadcast.
            mContext.sendBroadcast(
                    getActiveProfileIntent, PERMISSION_BROADCAST_PROFILE_CHANGED);
        }
    }

    /**
     * Registers a {@link ProfileChangeReceiver} to receive changes to Profiles.
     *
     * @param profileChangeReceiver the receiver to be notified of changes to profiles
     */
    public boolean registerProfileReceiver(@NonNull ProfileChangeReceiver profileChangeReceiver) {
        return registerProfileReceiver(profileChangeReceiver, null);
    }

    /**
     * Register a {@link ProfileChangeReceiver} to receive changes to Profiles.
     * <p>
     * If a handler is provided, the broadcasts will be dispatched on this handler's thread.
     * Otherwise, they will be dispatched on the main thread.
     *
     * @param profileChangeReceiver the receiver to be notified of changes to profiles.
     * @param handler               the handler or null
     *
     * @return true if the profile receiver has been registered, otherwise false
     */
    public boolean registerProfileReceiver(
            @NonNull ProfileChangeReceiver profileChangeReceiver,
            @Nullable Handler handler) {
        // Context.RECEIVER_EXPORTED, used below, requires API 33 (TIRAMISU).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false;
        if (AscomSupport.Api.getLevel(mContext) < 10) return false;

        final IntentFilter activeProfileFilter = new IntentFilter(ACTION_PROFILE_CHANGED);
        // Only senders holding the permission can reach this receiver. It is exported so
        // broadcasts from the profile manager, another application, are delivered. A null handler
        // dispatches on the main thread.
        mContext.registerReceiver(
                profileChangeReceiver,
                activeProfileFilter,
                PERMISSION_BROADCAST_PROFILE_CHANGED,
                handler,
                Context.RECEIVER_EXPORTED);

        return true;
    }

    /**
     * Build an intent that indicates a profile has been activated.
     *
     * @param profile the profile
     *
     * @return the intent
     */
    @NonNull
    public static Intent getProfileActivatedIntent(@NonNull Profile profile) {
        return getProfileChangeIntent(profile, true);
    }

    /**
     * Build an intent that indicates a profile has been changed.
     *
     * @param profile the profile
     * @param started true if the profile has been activated.
     *
     * @return the intent
     */
    private static Intent getProfileChangeIntent(@NonNull Profile profile, boolean started) {
        final Intent intent = new Intent(ACTION_PROFILE_CHANGED);
        // Also reaches applications in the stopped state, which would otherwise not receive this
        // broadcast.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // The cast selects the Parcelable overload of putExtra.
        intent.putExtra(EXTRA_PROFILE, (Parcelable) profile);
        intent.putExtra(EXTRA_PROFILE_STATE, started ? 1 : 0);
        return intent;
    }

    /**
     * Build an intent that indicates a profile has been deactivated.
     *
     * @param profile the profile
     *
     * @return the intent
     */
    @NonNull
    public static Intent getProfileDeactivatedIntent(@NonNull Profile profile) {
        return getProfileChangeIntent(profile, false);
    }

    /**
     * Return the active profile response to the intent.
     *
     * @param startIntent     the active profile request intent
     * @param activeProfile   the active profile, if found
     */
    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    public void deliverActiveProfile(@NonNull Intent startIntent, @Nullable Profile activeProfile) {
        // The typed getParcelableExtra overload exists only from API 33, hence the TargetApi.
        final ResultReceiver resultReceiver =
                startIntent.getParcelableExtra(
                        EXTRA_ACTIVE_PROFILE_RESULT_RECEIVER, ResultReceiver.class);
        // A request without a result receiver gets no reply.
        if (null != resultReceiver) {
            final Bundle bundle = new Bundle();
            if (null != activeProfile) {
                bundle.putParcelable(EXTRA_PROFILE, activeProfile);
            }
            // Code 1 always comes with EXTRA_PROFILE, and code 0 with an empty bundle.
            // ActiveProfileResultReceiver depends on this pairing.
            resultReceiver.send(null != activeProfile ? 1 : 0, bundle);
        }
    }

    /**
     * Stops receiving notifications about profiles activation/deactivation.
     *
     * @param profileChangeReceiver the receiver to unregister
     */
    public void unregisterProfileReceiver(@NonNull ProfileChangeReceiver profileChangeReceiver) {
        // Unregistering a receiver that is not registered throws IllegalArgumentException.
        // Swallowing it lets this be called even when registerProfileReceiver returned false.
        try {
            mContext.unregisterReceiver(profileChangeReceiver);
        } catch (IllegalArgumentException ignore) {
            // The receiver was not registered.
        }
    }

    /**
     * Custom {@link ResultReceiver}, to return the response for {@link #getActiveProfile}.
     */
    @TargetApi(Build.VERSION_CODES.TIRAMISU)
    @SuppressWarnings("JavadocReference")
    public static final class ActiveProfileResultReceiver extends ResultReceiver {

        @NonNull
        private final ProfileReceiver mProfileReceiver;

        public ActiveProfileResultReceiver(@NonNull Handler handler, @NonNull ProfileReceiver profileReceiver) {
            // Results are dispatched on this handler's thread.
            super(handler);
            mProfileReceiver = profileReceiver;
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {
            // Any exception, including one thrown by the caller's onGetProfile, is swallowed here
            // and not reported.
            try {
                if (resultCode == 0) {
                    mProfileReceiver.onGetProfile(null);
                    return;
                }
                if (resultCode == 1) {
                    // Lets the bundle unparcel Profile with this library's class loader instead of
                    // its default one.
                    resultData.setClassLoader(Profile.class.getClassLoader());
                    final Profile profile =
                            resultData.getParcelable(EXTRA_PROFILE, Profile.class);
                    mProfileReceiver.onGetProfile(profile);
                } else {
                    // Any code other than 0 or 1 is treated as no active profile.
                    mProfileReceiver.onGetProfile(null);
                }
            } catch (Exception e) {
                // swallow
            }
        }
    }
}
