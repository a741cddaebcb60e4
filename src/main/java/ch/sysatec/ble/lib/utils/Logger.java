/*
 * Static logging helpers. Each formatting overload renders its arguments with String.format under
 * Locale.US, so numbers look the same on every device locale, and passes the text to its
 * single-string counterpart.
 */
package ch.sysatec.ble.lib.utils;

import java.util.Locale;

/**
 * Centralized logger for all the BLE related logs of the
 * {@link ch.sysatec.ble.lib.core.BleService} BLE service.
 */
public final class Logger {

    private static final String TAG = "BleLibService";
    private static boolean DBG_VERBOSE = false;

    @SuppressWarnings("all")
    public static void dbg(String message) {
    }

    public static void dbg(String format, Object... args) {
        // A format string that does not match its arguments throws IllegalFormatException here,
        // before anything is logged.
        dbg(String.format(Locale.US, format, args));
    }

    public static void err(String message) {
    }

    public static void err(String format, Object... args) {
        err(String.format(Locale.US, format, args));
    }

    @SuppressWarnings("all")
    public static void wrn(String message) {
    }

    public static void wrn(String format, Object... args) {
        wrn(String.format(Locale.US, format, args));
    }

    private Logger() { /* hidden */ }

    /**
     * Sets the verbose flag.
     */
    public static void setVerbose(boolean val) {
        // Process-wide flag shared by every caller of this class.
        DBG_VERBOSE = val;
    }
}
