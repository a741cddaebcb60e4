/*
 * Static logging helpers: formatters that turn byte arrays into hex or printable text, and log
 * calls that pass messages to write or print. The logMethod variants prefix the caller's simple
 * class name, found from the current stack.
 */
package com.brirotro.sdk.ble2;

import android.util.Log;

public final class Logger2 {
    public static String tag = "";

    public static void setTag(String targetTag) {
        tag = targetTag;
    }

    public static String simpleName(String name) {
        // Return last name in dot-separated qualified path
        int ix = name.lastIndexOf('.');
        if (ix == -1) {
            return name;
        }
        return name.substring(ix + 1);
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        int count = 0;

        // Writes two lowercase hex digits per byte and a newline after every 16th byte. So 17
        // bytes give 32 digits, a newline and 2 more digits; an empty array gives an empty string.
        for (byte value : bytes) {
            hex.append(String.format("%02x", value & 0xff));
            count += 1;

            if ((count % 16) == 0) {

                hex.append("\n");
            }
        }
        return hex.toString();
    }

    public static String toPrintable(byte[] bytes) {
        StringBuilder printable = new StringBuilder();

        for (byte value : bytes) {
            // Java bytes are signed, so 0x80 to 0xFF arrive negative and also become '.'. Example:
            // 48 69 0A gives "Hi.".
            if (value < 32 || value > 127) {
                printable.append('.');
            } else {
                printable.append((char)value);
            }
        }
        return printable.toString();
    }

    public static void write(String message) {
    }

    public static void print(String message) {
    }

    public static void logInfo(String message) {
        Logger2.write(message);
    }

    public static void logException(Exception ex) {
        Logger2.print("exception: " + ex.getMessage() + "\n" + Log.getStackTraceString(ex));
    }

    // Prefixes the message with the caller's simple class name
    public static void logMethod(String message) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // Index 3 is taken as the method that called logMethod, which depends on how many frames
        // the runtime places above it. Calling through another helper reports that helper's class
        // instead.
        String clsName = Logger2.simpleName(elements[3].getClassName());
        String raw = clsName + "." + message;

        Logger2.write(raw);
    }

    // Prefixes the message and its data with the caller's simple class name
    public static void logMethodWith(String message, String data) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        String clsName = Logger2.simpleName(elements[3].getClassName());
        String raw = clsName + "." + message + " " + data;

        Logger2.write(raw);
    }
}
