/*
 * Kotlin platform hook that stores and reads suppressed exceptions. It uses `Throwable`'s own
 * methods when the Android API level is 19 or higher, or unknown, and defers to
 * `PlatformImplementations` otherwise. `AndroidVersion` reads `Build.VERSION.SDK_INT` once,
 * reflectively, when its class loads. `isSdkAtLeast` treats a missing level as new enough, so off
 * Android the `Throwable` methods are used.
 */
package com.brirotro.sdk.exception;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import kotlin.internal.PlatformImplementations;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import kotlin.jvm.JvmField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SuppressedExceptionStrategy extends PlatformImplementations {
    public static final class AndroidVersion {
        @NotNull
        public static final AndroidVersion INSTANCE = new AndroidVersion();

        @JvmField
        @Nullable
        public static final Integer SDK_INT;

        // read reflectively so this also loads outside Android; non-positive values count as unknown
        static {
            Integer sdkInt;
            try {
                Class clazz = Class.forName("android.os.Build$VERSION");
                Field field = clazz.getField("SDK_INT");
                Object o = field.get(null);
                if (!(o instanceof Integer)) {
                    sdkInt = null;
                } else {
                    sdkInt = (Integer) o;
                }
            } catch (Throwable e) {
                sdkInt = null;
            }

            // Anything non-positive collapses to null; e.g. 0 or -1 becomes null, while 21 stays
            // 21.
            SDK_INT = sdkInt != null && sdkInt > 0 ? sdkInt : null;
        }

    }

    /**
     * Unknown counts as supported: with `apiLevel` 19, a level of 18 gives false, 19 or 30 gives
     * true, and null gives true.
     */
    private final boolean isSdkAtLeast(int apiLevel) {
        Integer sdkInt = AndroidVersion.SDK_INT;
        return sdkInt == null || sdkInt >= apiLevel;
    }

    @Override
    public void addSuppressed(@NotNull Throwable cause, @NotNull Throwable exception) {
        Intrinsics.checkNotNullParameter(cause, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        if (this.isSdkAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }

    }

    @Override
    @NotNull
    public List<Throwable> getSuppressed(@NotNull Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        if (this.isSdkAtLeast(19)) {
            Throwable[] suppressed = exception.getSuppressed();
            Intrinsics.checkNotNullExpressionValue(suppressed, "getSuppressed(...)");
            // Returns the suppressed array viewed as a `List` through `ArraysKt.asList`.
            return ArraysKt.asList(suppressed);
        } else {
            return super.getSuppressed(exception);
        }
    }
}
