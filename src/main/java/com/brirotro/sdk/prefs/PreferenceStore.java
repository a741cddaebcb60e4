/*
 * Wraps one private SharedPreferences file, named by the bucket, with typed reads and writes.
 * Reads come in two forms: with a caller default, or nullable, where an absent key and a stored
 * sentinel (the minimum int or long, Float.MIN_VALUE, or the empty string) both come back as null.
 * Writes use one editor per call and apply it, and the generic write routes by runtime type to the
 * overridable typed writers, which is where a subclass hooks in.
 */
package com.brirotro.sdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PreferenceStore {

    @NotNull
    private final SharedPreferences sharedPreferences;
    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative, so a stored value of
     * that size reads back as null from readFloat(key).
     */
    private final float FLOAT_INVALID_VALUE;
    private final long LONG_INVALID_VALUE;
    private final int INT_INVALID_VALUE;

    public final boolean readBool(@NotNull String key, boolean defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        // SharedPreferences typed getters throw ClassCastException when the key holds another
        // type, for example reading with readInt a key set by writeLong.
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    @NotNull
    public final String readString(@NotNull String key, @NotNull String defaultVal) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(defaultVal, "defaultVal");
        String value = sharedPreferences.getString(key, defaultVal);
        if (value == null) {
            value = defaultVal;
        }
        // Stored empty strings count as absent: readString("k", "x") returns "x" both when k is
        // missing and when it holds "".
        if (value.length() == 0) {
            value = defaultVal;
        }
        return value;
    }

    public final float readFloat(@NotNull String key, float defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        return sharedPreferences.getFloat(key, defaultValue);
    }

    public final int readInt(@NotNull String key, int defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        return sharedPreferences.getInt(key, defaultValue);
    }

    public final long readLong(@NotNull String key, long defaultValue) {
        Intrinsics.checkNotNullParameter(key, "key");
        return sharedPreferences.getLong(key, defaultValue);
    }

    @Nullable
    public final Float readFloat(@NotNull String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Passing the sentinel as the default makes an absent key and a stored Float.MIN_VALUE
        // indistinguishable; both give null.
        float value = readFloat(key, FLOAT_INVALID_VALUE);
        if (value == FLOAT_INVALID_VALUE) {
            return null;
        }
        return value;
    }

    @Nullable
    public final Integer readInt(@NotNull String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        int value = readInt(key, INT_INVALID_VALUE);
        // Integer.MIN_VALUE, whether stored or returned as the default for a missing key, maps to
        // null.
        if (value == INT_INVALID_VALUE) {
            return null;
        }
        return value;
    }

    @Nullable
    public final Long readLong(@NotNull String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        long value = readLong(key, LONG_INVALID_VALUE);
        if (value == LONG_INVALID_VALUE) {
            return null;
        }
        return value;
    }

    @Nullable
    public final String readString(@NotNull String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        // The empty default lets one length check cover a missing key, a stored empty string and
        // the default fallback inside readString.
        String value = readString(key, "");
        if (value.length() > 0) {
            return value;
        }
        return null;
    }

    public PreferenceStore(@NotNull Context ctx, @NotNull String bucket) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(bucket, "bucket");
        // Stores built on the same bucket name share one file and see each other's writes.
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(bucket, Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        this.sharedPreferences = sharedPreferences;
        this.FLOAT_INVALID_VALUE = Float.MIN_VALUE;
        this.LONG_INVALID_VALUE = Long.MIN_VALUE;
        this.INT_INVALID_VALUE = Integer.MIN_VALUE;
    }

    public final <T> void write(String key, T value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Checks cover only five types in this order; null or any other type, such as a Double,
        // writes nothing and raises no error, and an int literal boxes to Integer and goes to
        // writeInt.
        if (value instanceof String) {
            this.writeString(key, (String) value);
        } else if (value instanceof Integer) {
            this.writeInt(key, (Integer) value);
        } else if (value instanceof Long) {
            this.writeLong(key, (Long) value);
        } else if (value instanceof Float) {
            this.writeFloat(key, (Float) value);
        } else if (value instanceof Boolean) {
            this.writeBool(key, (Boolean) value);
        }
    }

    public void writeBool(@NotNull String key, boolean value) {
        Intrinsics.checkNotNullParameter(key, "key");
        // Each write opens its own editor and applies it, so several writes are never batched into
        // one commit.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void writeString(@NotNull String key, @NotNull String value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void writeFloat(@NotNull String key, float value) {
        Intrinsics.checkNotNullParameter(key, "key");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public void writeInt(@NotNull String key, int value) {
        Intrinsics.checkNotNullParameter(key, "key");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void writeLong(@NotNull String key, long value) {
        Intrinsics.checkNotNullParameter(key, "key");
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }
}
