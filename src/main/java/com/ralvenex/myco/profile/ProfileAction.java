package com.ralvenex.myco.profile;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

/**
 * Defines an action to take when activating or deactivating a profile.  This includes data
 * specific to the type of action.
 */
public final class ProfileAction implements Parcelable, Serializable {

    /** Serial version of this class. */
    private static final long serialVersionUID = 1L;

    /**
     * Restricts the values that a setting entry's action key can have.
     */
    @IntDef({Action.LOGOUT,
            Action.SET_VOLUME,
            Action.SET_PRESENCE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Action {

        /** No data required. */
        int LOGOUT = 0;

        /** Data required: Integer volume value (see {@link ProfileData.Volume}). */
        int SET_VOLUME = 1;

        /** Data required: Integer representing a presence state. */
        int SET_PRESENCE = 2;
    }

    private final @Action int mAction;

    @Nullable
    private final Object mData;

    /**
     * Internal constructor only called by {@link Parcelable.Creator#createFromParcel}.
     */
    private ProfileAction(Parcel in) {
        final Profile.ParcelSizeRecorder sizeRecorder = Profile.ParcelSizeRecorder.forReading(in);
        mAction = in.readInt();
        mData = readData(mAction, in);
        sizeRecorder.finish();
    }

    /**
     * Creates a new immutable action and its data.
     *
     * @param action Type of action (see {@link Action}).
     * @param data Additional data if required for the action in question.
     * @throws IllegalArgumentException If the data is not valid for the action.
     */
    public ProfileAction(@Action int action, @Nullable Object data) {
        if (!isDataValid(action, data)) {
            throw new IllegalArgumentException("Data is not valid for action " + action);
        }
        mAction = action;
        mData = data;
    }

    private static boolean isDataValid(@Action int action, @Nullable Object data) {
        switch (action) {
            case Action.LOGOUT: return (data == null);
            case Action.SET_VOLUME: return ProfileData.isValidAsVolume(data);
            case Action.SET_PRESENCE: return ProfileData.isValidAsPresence(data);
            default: return false;
        }
    }

    private static Object readData(@Action int action, @NonNull Parcel in) {
        switch (action) {
            case Action.SET_VOLUME:
            case Action.SET_PRESENCE:
                return in.readInt();
            default:
                return null;
        }
    }

    private void writeData(@NonNull Parcel dest) {
        switch (mAction) {
            case Action.SET_VOLUME:
            case Action.SET_PRESENCE:
                dest.writeInt((Integer)Objects.requireNonNull(mData));
                break;
        }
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
        if (obj == null || ProfileAction.class != obj.getClass()) {
            return false;
        }
        final ProfileAction that = (ProfileAction)obj;
        return (mAction == that.mAction && Objects.equals(mData, that.mData));
    }

    /**
     * Returns the action to be performed (see {@link Action}).
     *
     * @return The action requested.
     */
    public @Action int getAction() {
        return mAction;
    }

    /**
     * Returns the data/value associated with an action; may be {@code null} if this method is
     * called for a {@link Action#LOGOUT}.
     *
     * @return The data/value, or {@code null} if there is no such thing associated with the action.
     */
    @SuppressWarnings("AutoBoxing")
    @Nullable
    public ProfileData getData() {
        return (mData == null ? null : new ProfileData(() -> mAction, () -> mData));
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Objects.hash(mAction, mData);
    }

    /** {@inheritDoc} */
    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        switch (mAction) {
            case Action.LOGOUT:
                sb.append("LOGOUT");
                break;
            case Action.SET_VOLUME:
                sb.append("SET_VOLUME to ");
                sb.append(getData());
                break;
            case Action.SET_PRESENCE:
                sb.append("SET_PRESENCE to ");
                sb.append(getData());
                break;
            default:
                sb.append(mAction);
                sb.append(" (unknown)");
                break;
        }
        return sb.toString();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        final Profile.ParcelSizeRecorder sizeRecorder = Profile.ParcelSizeRecorder.forWriting(dest);
        dest.writeInt(mAction);
        writeData(dest);
        sizeRecorder.finish();
    }

    @SuppressWarnings({"WeakerAccess", "unchecked"})
    public static final Creator<ProfileAction> CREATOR = new Creator<ProfileAction>() {
        @Override
        public ProfileAction createFromParcel(Parcel in) {
            return new ProfileAction(in);
        }

        @Override
        public ProfileAction[] newArray(int size) {
            return new ProfileAction[size];
        }
    };
}
