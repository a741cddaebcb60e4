package com.ralvenex.myco.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

/**
 * A broadcast receiver that is notified (asynchronously) when a profile is activated or
 * deactivated.  Derived classes must implement methods to perform settings and actions defined
 * by that profile.
 */
public abstract class ProfileChangeReceiver extends BroadcastReceiver {

    private Context mContext;
    private Profile mProfile;

    /**
     * Gets the current context during a broadcast event.
     *
     * @return The context, not valid at other times.
     * @throws IllegalStateException If called outside a broadcast event.
     */
    @NonNull
    public Context getContext() {
        if (mContext == null) {
            throw new IllegalStateException("Context is only available during a broadcast.");
        }
        return mContext;
    }

    /**
     * Gets the profile definition at activation or deactivation time.
     *
     * @return The profile, not valid at other times.
     * @throws IllegalStateException If called outside a broadcast event.
     */
    @NonNull
    public Profile getProfile() {
        if (mProfile == null) {
            throw new IllegalStateException("Profile is only available during a broadcast.");
        }
        return mProfile;
    }

    /**
     * A profile was activated; derived classes must implement this to make settings changes and
     * perform actions unique to their Android process.  Derived classes may want to store the
     * previous settings in memory for later restoration in {@link #onDeactivateProfile}.
     *
     * @param profile The activated profile.
     */
    @CallSuper
    public void onActivateProfile(@NonNull Profile profile) {
        profile.getActivateActions().forEach(a -> {
            try {
                onPerformAction(a);
            } catch (Exception e) {
                // Ignored so the remaining actions still run.
            }
        });
        profile.getSettings().forEach(s -> {
            try {
                onApplySetting(s);
            } catch (Exception e) {
                // Ignored so the remaining settings still apply.
            }
        });
    }

    /**
     * A profile setting is being enabled.  Applies that setting unique to the derived process.
     *
     * @param setting The setting.
     */
    public abstract void onApplySetting(@NonNull ProfileSetting setting);

    /**
     * A profile setting is being disabled.  Clears that setting unique to derived process.
     *
     * @param setting The setting.
     */
    public abstract void onClearSetting(@NonNull ProfileSetting setting);

    /**
     * A profile was deactivated; derived classes should undo those settings made on activation.
     * See {@link #onActivateProfile}.
     *
     * @param profile The deactivated profile.
     */
    @CallSuper
    public void onDeactivateProfile(@NonNull Profile profile) {
        profile.getSettings().forEach(s -> {
            try {
                onClearSetting(s);
            } catch (Exception e) {
                // Ignored so the remaining settings still clear.
            }
        });
        profile.getDeactivateActions().forEach(a -> {
            try {
                onPerformAction(a);
            } catch (Exception e) {
                // Ignored so the remaining actions still run.
            }
        });
    }

    /**
     * A profile wants an action performed (typically a one-time event as opposed to a setting).
     *
     * @param action The action and its data to be performed by derived process.
     */
    public abstract void onPerformAction(@NonNull ProfileAction action);

    /**
     * {@inheritDoc}
     * <p>
     * Derived classes generally should not call this implementation when overriding.  Use one
     * or more of {@link #onActivateProfile}, {@link #onDeactivateProfile},
     * {@link #onApplySetting}, {@link #onClearSetting} or {@link #onPerformAction}, instead.
     *
     * @param context The {@code Context} in which the receiver is running,
     * through which it can start activities, etc.
     * @param intent The Intent being received.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onReceive(Context context, Intent intent) {
        if (!"com.ralvenex.myco.profile.action.PROFILE_CHANGED".equals(intent.getAction())) {
            return;
        }

        // The typed getParcelableExtra() requires API 33.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            mProfile = intent.getParcelableExtra("profile");
        } else {
            mProfile = intent.getParcelableExtra("profile", Profile.class);
        }
        if (mProfile == null) {
            return;
        }

        mContext = context;

        // State 1 is activated, 0 is deactivated.
        switch (intent.getIntExtra("state", -1)) {
            case 1:
                onActivateProfile(mProfile);
                break;
            case 0:
                onDeactivateProfile(mProfile);
                break;
        }

        mContext = null;
        mProfile = null;
    }
}
