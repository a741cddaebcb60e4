package com.ralvenex.myco.profile;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A profile defines persistent settings and their associated actions (applied when activated,
 * cleared when deactivated).
 */
public final class Profile implements Parcelable, Serializable {

    /** Serial version of this class. */
    private static final long serialVersionUID = 1L;

    @NonNull
    private final String mName;

    @NonNull
    private final List<ProfileSetting> mSettings;

    @NonNull
    private final List<ProfileAction> mActivateActions;

    @NonNull
    private final List<ProfileAction> mDeactivateActions;

    /**
     * Internal constructor only called by {@link Parcelable.Creator#createFromParcel}.
     */
    @SuppressWarnings("unchecked")
    private Profile(Parcel in) {
        final ParcelSizeRecorder sizeRecorder = ParcelSizeRecorder.forReading(in);

        final String name = in.readString();
        mName = (name == null ? "" : name);

        final List<ProfileSetting> settings = in.createTypedArrayList(ProfileSetting.CREATOR);
        mSettings = Collections.unmodifiableList(settings == null
                ? Collections.emptyList() : settings);

        final List<ProfileAction> activateActions =
                in.createTypedArrayList(ProfileAction.CREATOR);
        mActivateActions = Collections.unmodifiableList(activateActions == null
                ? Collections.emptyList() : activateActions);

        final List<ProfileAction> deactivateActions =
                in.createTypedArrayList(ProfileAction.CREATOR);
        mDeactivateActions = Collections.unmodifiableList(deactivateActions == null
                ? Collections.emptyList() : deactivateActions);

        // Skip past any extra data we don't know how to parse.
        sizeRecorder.finish();
    }

    /**
     * Internal constructor called by {@link Profile.Builder#build}.
     */
    private Profile(@NonNull String name, @NonNull List<ProfileSetting> settings,
            @NonNull List<ProfileAction> activateActions,
            @NonNull List<ProfileAction> deactivateActions) {
        mName = name;
        mSettings = Collections.unmodifiableList(settings);
        mActivateActions = Collections.unmodifiableList(activateActions);
        mDeactivateActions = Collections.unmodifiableList(deactivateActions);
    }

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || Profile.class != obj.getClass()) {
            return false;
        }
        final Profile that = (Profile)obj;
        return mName.equals(that.getName())
                && mActivateActions.equals(that.getActivateActions())
                && mDeactivateActions.equals(that.getDeactivateActions())
                && mSettings.equals(that.getSettings());
    }

    /**
     * Gets action data for the specified action.
     *
     * @param action The desired action (see {@link ProfileAction.Action}).
     * @return Data for the requested action, or {@code null} if the profile doesn't include that
     * action.
     */
    @Nullable
    public ProfileAction getActivateAction(@ProfileAction.Action int action) {
        return mActivateActions.stream()
                .filter(a -> a.getAction() == action)
                .findFirst()
                .orElse(null);
    }

    /**
     * Gets a list of actions that should occur when a profile is activated.
     *
     * @return List of actions.
     */
    @NonNull
    public List<ProfileAction> getActivateActions() {
        return mActivateActions;
    }

    /**
     * Gets action data for the specified action.
     *
     * @param action The desired action (see {@link ProfileAction.Action}).
     * @return Data for the requested action, or {@code null} if the profile doesn't include that
     * action.
     */
    @Nullable
    public ProfileAction getDeactivateAction(@ProfileAction.Action int action) {
        return mDeactivateActions.stream()
                .filter(a -> a.getAction() == action)
                .findFirst()
                .orElse(null);
    }

    /**
     * Gets a list of actions that should occur when a profile is deactivated.
     *
     * @return List of actions.
     */
    @NonNull
    public List<ProfileAction> getDeactivateActions() {
        return mDeactivateActions;
    }

    /**
     * Gets the programmatic name of this profile, but not its display name.
     *
     * @return The name of the profile, not to be confused with the display name.
     */
    @NonNull
    public String getName() {
        return mName;
    }

    /**
     * Gets a setting for the specified key.
     *
     * @param key The desired setting's key.
     * @return Data for the specified setting key, or {@code null} if the profile doesn't include it.
     */
    @Nullable
    public ProfileSetting getSetting(String key) {
        return mSettings.stream()
                .filter(a -> a.getKey().equals(key))
                .findFirst()
                .orElse(null);
    }

    /**
     * Gets a list of settings that should be applied when a profile is activated.
     *
     * @return List of settings.
     */
    @NonNull
    public List<ProfileSetting> getSettings() {
        return mSettings;
    }

    /**
     * Checks for an activate action.
     *
     * @param action The desired action.
     * @return {@code true} if this profile performs the specified activate action.
     */
    public boolean hasActivateAction(@ProfileAction.Action int action) {
        return mActivateActions.stream().anyMatch(a -> a.getAction() == action);
    }

    /**
     * Checks for a deactivate action.
     *
     * @param action The desired action.
     * @return {@code true} if this profile performs the specified deactivate action.
     */
    public boolean hasDeactivateAction(@ProfileAction.Action int action) {
        return mDeactivateActions.stream().anyMatch(a -> a.getAction() == action);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Objects.hash(mName, mActivateActions, mDeactivateActions, mSettings);
    }

    /** {@inheritDoc} */
    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("profile \"");
        sb.append(mName);
        sb.append("\"\n");
        mSettings.forEach(s -> {
            sb.append("  ");
            sb.append(s);
            sb.append("\n");
        });
        sb.append("on activate\n");
        mActivateActions.forEach(a -> {
            sb.append("  ");
            sb.append(a);
            sb.append("\n");
        });
        sb.append("on deactivate\n");
        mDeactivateActions.forEach(a -> {
            sb.append("  ");
            sb.append(a);
            sb.append("\n");
        });
        return sb.toString();
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int flags) {
        final ParcelSizeRecorder sizeRecorder = ParcelSizeRecorder.forWriting(parcel);

        parcel.writeString(mName);

        parcel.writeTypedList(mSettings);
        parcel.writeTypedList(mActivateActions);
        parcel.writeTypedList(mDeactivateActions);

        sizeRecorder.finish();
    }

    /**
     * Builds a {@link Profile}.
     */
    public static final class Builder {

        private final String mName;
        private final List<ProfileSetting> mSettings;
        private final List<ProfileAction> mActivateActions;
        private final List<ProfileAction> mDeactivateActions;

        /**
         * Constructs a builder for a profile of the specified name.
         *
         * @param name The program name of the profile.
         */
        public Builder(@NonNull String name) {
            mName = name;
            mSettings = new ArrayList<>();
            mActivateActions = new ArrayList<>();
            mDeactivateActions = new ArrayList<>();
        }

        /**
         * Adds an activate-action to this profile when activating.
         *
         * @param action The action to request (see {@link ProfileAction.Action}).
         * @param data Additional data for this action.
         * @return This builder, for call chaining.
         */
        public Builder addActivateAction(@ProfileAction.Action int action,
                @Nullable Object data) {
            if (mActivateActions.stream().anyMatch(a -> a.getAction() == action)) {
                throw new IllegalArgumentException("Activate action " + action +
                        " already added to profile.");
            }
            mActivateActions.add(new ProfileAction(action, data));
            return this;
        }

        /**
         * Adds an deactivate-action to this profile when deactivating.
         *
         * @param action The action to request (see {@link ProfileAction.Action}).
         * @param data Additional data for this action.
         * @return This builder, for call chaining.
         */
        public Builder addDeactivateAction(@ProfileAction.Action int action,
                @Nullable Object data) {
            if (mDeactivateActions.stream().anyMatch(a -> a.getAction() == action)) {
                throw new IllegalArgumentException("Deactivate action " + action +
                        " already added to profile.");
            }
            mDeactivateActions.add(new ProfileAction(action, data));
            return this;
        }

        /**
         * Adds a setting option to this profile that should be applied when the profile is activated.
         *
         * @param key The setting key (see {@link ProfileSetting.Key}).
         * @param data Data for this setting (see that class for value definitions).
         * @return This builder, for call chaining.
         * @throws IllegalArgumentException If the data type isn't correct for the setting key.
         */
        public Builder addSetting(String key, @NonNull Object data) {
            if (mSettings.stream().anyMatch(s -> s.getKey().equals(key))) {
                throw new IllegalArgumentException("Setting with key " + key +
                        " already added to profile.");
            }
            mSettings.add(new ProfileSetting(key, data));
            return this;
        }

        /**
         * Builds the profile that was configured.
         *
         * @return The new profile.
         */
        public Profile build() {
            return new Profile(mName, new ArrayList<>(mSettings),
                    new ArrayList<>(mActivateActions), new ArrayList<>(mDeactivateActions));
        }
    }

    /**
     * Assists in house-keeping of a section of {@link Parcel} data: the section is prefixed with
     * its size, so that a reader can skip any trailing data it doesn't know how to parse.
     * @hide
     */
    public static final class ParcelSizeRecorder {

        private final Parcel mParcel;
        private final int mStartPos;
        private int mSize;

        private ParcelSizeRecorder(@NonNull Parcel parcel, boolean isRead) {
            mParcel = parcel;
            mStartPos = parcel.dataPosition();
            if (isRead) {
                startRead();
            } else {
                startWrite();
            }
        }

        /**
         * Constructs a sizing helper given an existing parcel which you want to read.
         */
        public static ParcelSizeRecorder forReading(@NonNull Parcel parcel) {
            return new ParcelSizeRecorder(parcel, true);
        }

        /**
         * Constructs a sizing helper given an existing parcel to write.
         */
        public static ParcelSizeRecorder forWriting(@NonNull Parcel parcel) {
            return new ParcelSizeRecorder(parcel, false);
        }

        private void startRead() {
            mSize = mParcel.readInt();
        }

        private void startWrite() {
            mParcel.writeInt(0);
            mSize = 0;
        }

        /**
         * Either reads forward to the number of bytes that we expected, or writes (backfills)
         * the number of bytes we are expected to return to this location.
         */
        public void finish() {
            if (mSize > 0) {
                int pos = mStartPos + mSize;
                if (pos > mParcel.dataPosition()) {
                    mParcel.setDataPosition(pos);
                }
                return;
            }
            int curPos = mParcel.dataPosition();
            mSize = curPos - mStartPos;
            mParcel.setDataPosition(mStartPos);
            mParcel.writeInt(mSize);
            mParcel.setDataPosition(mStartPos + mSize);
        }
    }

    @SuppressWarnings({"WeakerAccess", "unchecked"})
    public static final Creator<Profile> CREATOR = new Creator<Profile>() {
        @Override
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        @Override
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };
}
