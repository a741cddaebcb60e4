/*
 * Static logging entry points controlled by the enabled flag; logWithClass takes the tag from the
 * class's simple name and passes it to debug.
 */
package com.brirotro.sdk.util2;

public final class DebugLog {
    public static boolean enabled = true;

    /**
     * Constructing the class always throws, so its members can only be used statically.
     */
    public DebugLog() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    public static void logWithClass(Class<?> clazz, String message) {
        // When disabled it returns before reading clazz; when enabled, a null clazz throws
        // NullPointerException.
        if (!enabled) {
            return;
        }
        String name = clazz.getSimpleName();
        debug(name, message);
    }

    public static void println(String message) {
    }

    public static void info(String tag, String content) {
    }

    public static void debug(String tag, String content) {
    }

    public static void error(String tag, String content) {
    }

    public static void warn(String tag, String content) {
    }
}
