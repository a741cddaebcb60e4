package com.ralvenex.myco.profile;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringDef;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Objects;

/**
 * Defines a persistent setting and the settings data.  This includes data specific to the type of
 * setting.
 */
public final class ProfileSetting implements Parcelable, Serializable {

    /** Serial version of this class. */
    private static final long serialVersionUID = 1L;

    /**
     * Restricts the values that a setting entry's key can have.
     */
    @StringDef({Key.DEVICE_UNATTENDED,
            Key.PRESENCE,
            Key.SCREENSAVER,
            Key.VOLUME})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Key {

        /**
         * Data required: [Int] {@code 1} activates the device-unattended state.
         */
        String DEVICE_UNATTENDED = "device_unattended";

        /**
         * Data required: [Int] Presence value.
         */
        String PRESENCE = "presence";

        /**
         * Data required: [Int] See {@link ProfileData.Screensaver}.
         */
        String SCREENSAVER = "screensaver";

        /**
         * Data required: [Int] Volume value, see {@link ProfileData.Volume}.
         */
        String VOLUME = "volume";
    }

    @NonNull
    private final String mKey;

    @Nullable
    private final Object mValue;

    /**
     * Internal constructor only called by {@link Parcelable.Creator#createFromParcel}.
     */
    private ProfileSetting(@NonNull Parcel in) {
        final Profile.ParcelSizeRecorder sizeRecorder = Profile.ParcelSizeRecorder.forReading(in);
        final String key = in.readString();
        mKey = (key == null ? "" : key);
        mValue = readValue(mKey, in);
        sizeRecorder.finish();
    }

    /**
     * Creates a new immutable setting.
     *
     * @param key Setting key (see {@link ProfileSetting.Key}).
     * @param value Data/value for the setting (see {@link ProfileSetting.Key}).
     */
    public ProfileSetting(@NonNull String key, @NonNull Object value) {
        if (!isValueValid(key, value)) {
            throw new IllegalArgumentException("Unexpected type " + value.getClass().getName() +
                    " for key " + key);
        }
        mKey = key;
        mValue = value;
    }

    private static boolean isValueValid(@NonNull String key, @NonNull Object value) {
        switch (key) {
            case Key.DEVICE_UNATTENDED: return ProfileData.isValidAsDeviceUnattended(value);
            case Key.PRESENCE: return ProfileData.isValidAsPresence(value);
            case Key.SCREENSAVER: return ProfileData.isValidAsScreensaver(value);
            case Key.VOLUME: return ProfileData.isValidAsVolume(value);
            default: return false;
        }
    }

    @Nullable
    private static Object readValue(@NonNull String key, @NonNull Parcel in) {
        switch (key) {
            case Key.DEVICE_UNATTENDED:
            case Key.PRESENCE:
            case Key.SCREENSAVER:
            case Key.VOLUME:
                return in.readInt();
            default:
                return null;
        }
    }

    private void writeValue(@NonNull Parcel dest) {
        Objects.requireNonNull(mValue);
        switch (mKey) {
            case Key.DEVICE_UNATTENDED:
            case Key.PRESENCE:
            case Key.SCREENSAVER:
            case Key.VOLUME:
                dest.writeInt((Integer)mValue);
                break;
            default:
                throw new IllegalArgumentException("Unknown key: " + mKey);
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
        if (obj == null || ProfileSetting.class != obj.getClass()) {
            return false;
        }
        final ProfileSetting that = (ProfileSetting)obj;
        return (mKey.equals(that.mKey) && Objects.equals(mValue, that.mValue));
    }

    /**
     * Returns the key of this setting (see {@link Key}).
     *
     * @return The setting key.
     */
    @NonNull
    public String getKey() {
        return mKey;
    }

    /**
     * Returns the data/value associated with a setting.
     *
     * @return The data/value.
     */
    @SuppressWarnings("AutoBoxing")
    @Nullable
    public ProfileData getValue() {
        return (mValue == null ? null : new ProfileData(() -> mKey, () -> mValue));
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        return Objects.hash(mKey, mValue);
    }

    /** {@inheritDoc} */
    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(mKey);
        sb.append("=");
        if (mValue != null) {
            sb.append(getValue());
        } else {
            sb.append("(unknown)");
        }
        return sb.toString();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        final Profile.ParcelSizeRecorder sizeRecorder = Profile.ParcelSizeRecorder.forWriting(dest);
        dest.writeString(mKey);
        writeValue(dest);
        sizeRecorder.finish();
    }

    @SuppressWarnings({"WeakerAccess", "unchecked"})
    public static final Creator<ProfileSetting> CREATOR = new Creator<ProfileSetting>() {
        @Override
        public ProfileSetting createFromParcel(Parcel in) {
            return new ProfileSetting(in);
        }

        @Override
        public ProfileSetting[] newArray(int size) {
            return new ProfileSetting[size];
        }
    };
}
