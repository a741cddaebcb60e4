package com.brirotro.sdk.common.utils.log;

/**
 * Log calls whose lines name the instance (class and identity hash), so that the lines of two
 * objects of one class can be told apart.
 */
public interface IdentityLogger {

    default String identity() {
        return getClass().getSimpleName() + "@" + System.identityHashCode(this);
    }

    default void logV(String msg) {
        LogUtils.v(identity(), msg);
    }

    /** Logs only when enabled. */
    default void logI(String msg, boolean enabled) {
        if (enabled) {
            LogUtils.i(identity(), msg);
        }
    }

    default void logD(String tag, String msg) {
        LogUtils.d(tag, identity() + ": " + msg);
    }

    default void logI(String tag, String msg) {
        LogUtils.i(tag, identity() + ": " + msg);
    }

    default void logW(String tag, String msg) {
        LogUtils.w(tag, identity() + ": " + msg);
    }
}
