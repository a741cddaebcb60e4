package com.ralvenex.myco.profile;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.function.Supplier;

/**
 * Data associated with a profile setting or requested action.  This would usually be the value
 * of a setting that will be applied, or the value associated with a requested action, except in
 * the case of zero-data actions such as {@link ProfileAction.Action#LOGOUT}.
 * An object of this class is immutable.
 */
public final class ProfileData {

    @IntDef({Presence.AVAILABLE,
            Presence.BUSY,
            Presence.DO_NOT_DISTURB,
            Presence.AWAY,
            Presence.OFFLINE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Presence {
        int AVAILABLE = 0;
        int BUSY = 1;
        int DO_NOT_DISTURB = 2;
        int AWAY = 3;
        int OFFLINE = 4;
    }

    @IntDef({Screensaver.OFF,
            Screensaver.ON})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Screensaver {
        int OFF = 0;
        int ON = 1;
    }

    /**
     * Several settings and actions have volume values.  Values this parameter can hold are:
     * <ul>
     * <li>{@code SILENT}: Muted</li>
     * <li>{@code VIBRATE}: Like volume 0, but vibrate for notifications</li>
     * <li>values greater than {@code VIBRATE} (between 1 and 16): Volume level</li>
     * </ul>
     */
    @IntDef({Volume.SILENT,
            Volume.VIBRATE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Volume {
        int SILENT = -1;
        int VIBRATE = 0;
    }

    static final int DEVICE_UNATTENDED = 1;

    private final Supplier<Object> mKeySupplier;
    private final Supplier<Object> mDataSupplier;

    /**
     * Constructor called by {@link ProfileAction#getData()} and {@link ProfileSetting#getValue()}.
     *
     * @param keySupplier Supplies function that indicates which setting or action this data is for.
     * @param dataSupplier Supplies the actual setting data.
     */
    public ProfileData(@NonNull Supplier<Object> keySupplier,
            @NonNull Supplier<Object> dataSupplier) {
        mKeySupplier = keySupplier;
        mDataSupplier = dataSupplier;
    }

    private boolean isDeviceUnattended() {
        return "device_unattended".equals(mKeySupplier.get());
    }

    private boolean isPresence() {
        final Object key = mKeySupplier.get();
        return ("presence".equals(key) || Integer.valueOf(ProfileAction.Action.SET_PRESENCE).equals(key));
    }

    private boolean isScreensaver() {
        return "screensaver".equals(mKeySupplier.get());
    }

    /**
     * Checks if the given value is allowed for a "device_unattended" setting.  You will only need
     * to call this if you want to re-verify the validity of data returned by a
     * {@link ProfileChangeReceiver#onApplySetting(ProfileSetting)} call.
     *
     * @param value The setting's data (1).
     * @return {@code true} for a valid value, {@code false} otherwise.
     */
    public static boolean isValidAsDeviceUnattended(@NonNull Object value) {
        return value.equals(DEVICE_UNATTENDED);
    }

    /**
     * Checks if the given value is allowed for a "presence" setting or action.  You will only need
     * to call this if you want to re-verify the validity of data returned by a
     * {@link ProfileChangeReceiver#onPerformAction(ProfileAction)} or
     * {@link ProfileChangeReceiver#onApplySetting(ProfileSetting)} call.
     *
     * @param value The setting or action's data (an Integer).
     * @return {@code true} for a valid value, {@code false} otherwise.
     *
     * @see Presence
     */
    public static boolean isValidAsPresence(@Nullable Object value) {
        return (value instanceof Integer);
    }

    /**
     * Checks if the given value is allowed for a "screensaver" setting or action.  You will only
     * need to call this if you want to re-verify the validity of data returned by a
     * {@link ProfileChangeReceiver#onPerformAction(ProfileAction)} or
     * {@link ProfileChangeReceiver#onApplySetting(ProfileSetting)} call.
     *
     * @param value The setting or action's data (an Integer).
     * @return {@code true} for a valid value, {@code false} otherwise.
     *
     * @see Screensaver
     */
    public static boolean isValidAsScreensaver(@Nullable Object value) {
        return (value instanceof Integer);
    }

    /**
     * Checks if the given value is allowed for a "volume" setting or action.  You will only need
     * to call this if you want to re-verify the validity of data returned by a
     * {@link ProfileChangeReceiver#onPerformAction(ProfileAction)} or
     * {@link ProfileChangeReceiver#onApplySetting(ProfileSetting)} call.
     *
     * @param value The setting or action's data (-1 to 16).
     * @return {@code true} for a valid value, {@code false} otherwise.
     *
     * @see Volume
     */
    public static boolean isValidAsVolume(@Nullable Object value) {
        return (value instanceof Integer && (Integer)value >= Volume.SILENT
                && (Integer)value <= 16);
    }

    private boolean isVolume() {
        final Object key = mKeySupplier.get();
        return ("volume".equals(key) || Integer.valueOf(ProfileAction.Action.SET_VOLUME).equals(key));
    }

    /**
     * Gets the setting data as a "device_unattended" value.
     *
     * @return {@code true} if the setting data represents a "device_unattended" setting.
     */
    public boolean getAsDeviceUnattended() {
        final Object value = mDataSupplier.get();
        if (isDeviceUnattended() && isValidAsDeviceUnattended(value)) {
            return true;
        }
        throw new UnsupportedOperationException("Not a device unattended setting.");
    }

    /**
     * Gets the setting or action's data as a "presence" value.
     *
     * @return The setting or action data as a presence value.
     *
     * @see Presence
     */
    public int getAsPresence() {
        final Object value = mDataSupplier.get();
        if (isPresence() && isValidAsPresence(value)) {
            return (Integer)value;
        }
        throw new UnsupportedOperationException("Not a presence setting.");
    }

    /**
     * Gets the setting or action's data as a "screensaver" value.
     *
     * @return The setting or action data as a screensaver value.
     *
     * @see Screensaver
     */
    public int getAsScreensaver() {
        final Object value = mDataSupplier.get();
        if (isScreensaver() && isValidAsScreensaver(value)) {
            return (Integer)value;
        }
        throw new UnsupportedOperationException("Not a screensaver setting.");
    }

    /**
     * Gets the setting or action's data as a "volume" value.
     *
     * @return The setting or action data as a volume value (-1 to 16).
     *
     * @see Volume
     */
    public int getAsVolume() {
        final Object value = mDataSupplier.get();
        if (isVolume() && isValidAsVolume(value)) {
            return (Integer)value;
        }
        throw new UnsupportedOperationException("Not a volume setting or action.");
    }

    /** {@inheritDoc} */
    @NonNull
    @Override
    public String toString() {
        if (isPresence()) {
            switch ((Integer)mDataSupplier.get()) {
                case Presence.AVAILABLE: return "AVAILABLE";
                case Presence.BUSY: return "BUSY";
                case Presence.DO_NOT_DISTURB: return "DO_NOT_DISTURB";
                case Presence.AWAY: return "AWAY";
                case Presence.OFFLINE: return "OFFLINE";
                default: return "(unknown)";
            }
        } else if (isScreensaver()) {
            switch ((Integer)mDataSupplier.get()) {
                case Screensaver.OFF: return "OFF";
                case Screensaver.ON: return "ON";
                default: return "(unknown)";
            }
        } else if (isVolume()) {
            switch ((Integer)mDataSupplier.get()) {
                case Volume.SILENT: return "SILENT";
                case Volume.VIBRATE: return "VIBRATE";
                default: return Integer.toString((Integer)mDataSupplier.get());
            }
        } else if (isDeviceUnattended()) {
            if ((Integer)mDataSupplier.get() == DEVICE_UNATTENDED) {
                return "YES";
            }
            return "NO";
        } else {
            return "(unknown)";
        }
    }
}
